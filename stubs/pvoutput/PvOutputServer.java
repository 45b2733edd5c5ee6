// Stand-in for the PVOutput web service (/service/r2/*.jsp the app calls), an HTTP server on this machine.
package pvoutput;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves getstatus, getoutput, getstatistic, getsystem, addstatus, addbatchstatus, addbatchoutput
 * and jointeam for the systems it was started with. Each system is given as
 * {@code id:key[:donation[:name[:latitude[:longitude[:interval]]]]]}; systems sharing a key form one
 * account. Added statuses and outputs are kept in memory and every read is answered from them.
 * <p>
 * Start: {@code java -cp target/classes pvoutput.PvOutputServer 127.0.0.1 8089 1234:secret:0:Home}
 */
public class PvOutputServer {
    private static final String NAN = "NaN";

    private final HttpServer server;
    private final Map<String, SystemData> systems = new LinkedHashMap<String, SystemData>();

    /** One PVOutput system: its settings, its stored data and its request budget. */
    private static class SystemData {
        String id;
        String key;
        boolean donation;
        String name;
        String latitude = "";
        String longitude = "";
        int interval = 5;
        /** date (yyyyMMdd) -> time (HH:mm) -> v1..v12 (index 1..12, null when not given). */
        final TreeMap<String, TreeMap<String, String[]>> statuses = new TreeMap<String, TreeMap<String, String[]>>();
        /** date (yyyyMMdd) -> energy generated (Wh) given by addbatchoutput. */
        final TreeMap<String, String> outputs = new TreeMap<String, String>();
        final Set<String> teams = new HashSet<String>();
        int requests = 0;
        long windowStart = 0;

        int limit() {
            return donation ? 300 : 60;
        }
    }

    /** A reply: HTTP status and body. */
    private static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private PvOutputServer(String host, int port, String... systemSpecs) throws IOException {
        for (String spec : systemSpecs) {
            String[] parts = spec.split(":", -1);
            SystemData system = new SystemData();
            system.id = parts[0];
            system.key = parts[1];
            system.donation = parts.length > 2 && parts[2].equals("1");
            system.name = parts.length > 3 ? parts[3] : "System " + parts[0];
            if (parts.length > 5) {
                system.latitude = parts[4];
                system.longitude = parts[5];
            }
            if (parts.length > 6) {
                system.interval = Integer.parseInt(parts[6]);
            }
            systems.put(system.id, system);
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/service/r2/", exchange -> handle(exchange));
    }

    /**
     * Starts a server on the host and port (0 picks a free port) for the given systems.
     */
    public static PvOutputServer start(String host, int port, String... systemSpecs) throws IOException {
        PvOutputServer result = new PvOutputServer(host, port, systemSpecs);
        result.server.start();
        return result;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: PvOutputServer HOST PORT ID:KEY[:DONATION[:NAME[:LAT[:LON[:INTERVAL]]]]]...");
            System.exit(2);
        }
        String[] specs = new String[args.length - 2];
        System.arraycopy(args, 2, specs, 0, specs.length);
        PvOutputServer started = start(args[0], Integer.parseInt(args[1]), specs);
        System.out.println("PVOutput stand-in on http://" + args[0] + ":" + started.getPort() + "/service/r2/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        SystemData system = null;
        synchronized (this) {
            // Credentials are read only from these headers, while the live service also accepts
            // them as the key and sid request parameters.
            String sid = exchange.getRequestHeaders().getFirst("X-Pvoutput-SystemId");
            String key = exchange.getRequestHeaders().getFirst("X-Pvoutput-Apikey");
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(readBody(exchange.getRequestBody())));
            }
            if (key == null || key.isEmpty()) {
                reply = new Reply(401, "Unauthorized 401: Missing, invalid or inactive api key information (X-Pvoutput-Apikey)");
            } else if (sid == null || !systems.containsKey(sid)) {
                reply = new Reply(401, "Unauthorized 401: Invalid System ID");
            } else if (!systems.get(sid).key.equals(key)) {
                reply = new Reply(401, "Unauthorized 401: Invalid API Key");
            } else {
                system = systems.get(sid);
                long now = System.currentTimeMillis();
                if (now - system.windowStart >= 3600000L) {
                    system.windowStart = now;
                    system.requests = 0;
                }
                if (system.requests >= system.limit()) {
                    reply = new Reply(403, "Forbidden 403: Exceeded " + system.limit() + " requests per hour");
                } else {
                    system.requests++;
                    reply = route(exchange.getRequestURI().getPath(), system, params);
                }
            }
            if (system != null && "1".equals(exchange.getRequestHeaders().getFirst("X-Rate-Limit"))) {
                exchange.getResponseHeaders().add("X-Rate-Limit-Remaining", String.valueOf(system.limit() - system.requests));
                exchange.getResponseHeaders().add("X-Rate-Limit-Limit", String.valueOf(system.limit()));
                exchange.getResponseHeaders().add("X-Rate-Limit-Reset", String.valueOf((system.windowStart + 3600000L) / 1000));
            }
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(reply.code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Reply route(String path, SystemData caller, Map<String, String> params) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        SystemData system = caller;
        if (params.containsKey("sid1") && !name.startsWith("add")) {
            if (!caller.donation) {
                return new Reply(403, "Forbidden 403: Donation Mode required [sid1]");
            }
            system = systems.get(params.get("sid1"));
            if (system == null || !system.key.equals(caller.key)) {
                return new Reply(401, "Unauthorized 401: Invalid System ID");
            }
        }
        try {
            if (name.equals("getstatus.jsp")) {
                return getStatus(system, params, caller.donation);
            } else if (name.equals("getoutput.jsp")) {
                return getOutput(system, params, caller.donation);
            } else if (name.equals("getstatistic.jsp")) {
                return getStatistic(system);
            } else if (name.equals("getsystem.jsp")) {
                return getSystem(system, params);
            } else if (name.equals("addstatus.jsp")) {
                return addStatus(system, params);
            } else if (name.equals("addbatchstatus.jsp")) {
                return addBatchStatus(system, params);
            } else if (name.equals("addbatchoutput.jsp")) {
                return addBatchOutput(system, params);
            } else if (name.equals("jointeam.jsp")) {
                return joinTeam(system, params);
            }
            // Services the live site offers but this server lacks, such as addoutput.jsp,
            // deletestatus.jsp or leaveteam.jsp, end here as 404.
            return new Reply(404, "Not Found 404: " + name);
        } catch (ParseException | NumberFormatException e) {
            return new Reply(400, "Bad request 400: " + e.getMessage());
        }
    }

    private Reply getStatus(SystemData system, Map<String, String> params, boolean donation) throws ParseException {
        // The live service also answers without h=1, with the latest status; here only the history
        // is served.
        if (!"1".equals(params.get("h"))) {
            return new Reply(400, "Bad request 400: Only history requests [h=1] are served");
        }
        boolean ext = "1".equals(params.get("ext"));
        if (ext && !donation) {
            return new Reply(403, "Forbidden 403: Donation Mode required [ext]");
        }
        String date = params.containsKey("d") ? checkDate(params.get("d")) : today();
        int limit = Math.min(params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 30, 288);
        TreeMap<String, String[]> day = system.statuses.get(date);
        if (day == null || day.isEmpty()) {
            return new Reply(400, "Bad request 400: No status found");
        }
        List<String> records = new ArrayList<String>();
        String[] previous = null;
        String previousTime = null;
        for (Map.Entry<String, String[]> entry : day.entrySet()) {
            String[] v = entry.getValue();
            StringBuilder record = new StringBuilder(date).append(',').append(entry.getKey());
            record.append(',').append(value(v[1]));
            // Efficiency here and normalised output below are always NaN, while the live service
            // derives both from the system size.
            record.append(',').append(NAN);
            record.append(',').append(value(v[2]));
            record.append(',').append(average(previous, previousTime, v, entry.getKey()));
            record.append(',').append(NAN);
            record.append(',').append(value(v[3]));
            record.append(',').append(value(v[4]));
            record.append(',').append(value(v[5]));
            record.append(',').append(value(v[6]));
            if (ext) {
                for (int i = 7; i <= 12; i++) {
                    record.append(',').append(value(v[i]));
                }
            }
            records.add(record.toString());
            previous = v;
            previousTime = entry.getKey();
        }
        if (!"1".equals(params.get("asc"))) {
            Collections.reverse(records);
        }
        return new Reply(200, String.join(";", records.subList(0, Math.min(limit, records.size()))));
    }

    private Reply getOutput(SystemData system, Map<String, String> params, boolean donation) throws ParseException {
        // The live service aggregates by month or year with a=m or a=y; here any a is refused.
        if (params.containsKey("a")) {
            return new Reply(400, "Bad request 400: Aggregation [a] is not served");
        }
        int maxLimit = donation ? 150 : 50;
        int limit = Math.min(params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 30, maxLimit);
        String from = params.containsKey("df") ? checkDate(params.get("df")) : "00000000";
        String to = params.containsKey("dt") ? checkDate(params.get("dt")) : "99999999";
        List<String> records = new ArrayList<String>();
        for (String date : days(system).descendingSet()) {
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0 && records.size() < limit) {
                records.add(outputRecord(system, date));
            }
        }
        if (records.isEmpty()) {
            return new Reply(400, "Bad request 400: No outputs found");
        }
        return new Reply(200, String.join(";", records));
    }

    /**
     * Request parameters such as a df/dt date range are ignored, so the totals always cover every
     * stored day.
     */
    private Reply getStatistic(SystemData system) {
        java.util.TreeSet<String> days = days(system);
        if (days.isEmpty()) {
            return new Reply(400, "Bad request 400: No outputs found");
        }
        long total = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        String recordDate = days.first();
        for (String date : days) {
            long energy = generated(system, date);
            total += energy;
            min = Math.min(min, energy);
            if (energy > max) {
                max = energy;
                recordDate = date;
            }
        }
        long average = total / days.size();
        // Exported energy is always 0 and both efficiencies are NaN here, while the live service
        // fills them from the outputs and the system size.
        return new Reply(200, total + ",0," + average + "," + min + "," + max + "," + NAN + ","
                + days.size() + "," + days.first() + "," + days.last() + "," + NAN + "," + recordDate);
    }

    private Reply getSystem(SystemData system, Map<String, String> params) {
        StringBuilder record = new StringBuilder(system.name);
        // Every field between the name and the latitude is a fixed zero or blank here, where the
        // live service returns the system's own settings such as size and postcode.
        record.append(",0,,0,0,,0,0,,,,No,,");
        record.append(system.latitude).append(',').append(system.longitude).append(',').append(system.interval);
        if ("1".equals(params.get("donations"))) {
            record.append(";;").append(system.donation ? 1 : 0);
        }
        return new Reply(200, record.toString());
    }

    /**
     * The c1 (cumulative) and n (net) flags are not read, so values are stored as sent, where the
     * live service would convert them first.
     */
    private Reply addStatus(SystemData system, Map<String, String> params) throws ParseException {
        String[] values = new String[13];
        for (int i = 1; i <= 12; i++) {
            values[i] = present(params.get("v" + i), i);
        }
        String error = store(system, params.get("d"), params.get("t"), values);
        if (error != null) {
            return new Reply(400, "Bad request 400: " + error);
        }
        return new Reply(200, "OK 200: Added Status");
    }

    /** The refusal of a batch with no data, or with more lines than the system may send at once. */
    private static Reply batchError(SystemData system, String data, String what) {
        if (data == null || data.trim().isEmpty()) {
            return new Reply(400, "Bad request 400: No " + what + " added [data]");
        }
        int max = system.donation ? 100 : 30;
        if (data.split(";").length > max) {
            return new Reply(400, "Bad request 400: Batch size exceeded [" + max + "]");
        }
        return null;
    }

    private Reply addBatchStatus(SystemData system, Map<String, String> params) {
        Reply refused = batchError(system, params.get("data"), "statuses");
        if (refused != null) {
            return refused;
        }
        String[] lines = params.get("data").split(";");
        List<String> results = new ArrayList<String>();
        for (String line : lines) {
            String[] fields = line.split(",", -1);
            String[] values = new String[13];
            for (int i = 1; i <= 12 && i + 1 < fields.length; i++) {
                values[i] = present(fields[i + 1], i);
            }
            String date = fields[0];
            String time = fields.length > 1 ? fields[1] : null;
            String error;
            try {
                error = store(system, date, time, values);
            } catch (ParseException e) {
                error = e.getMessage();
            }
            results.add(date + "," + time + "," + (error == null ? 1 : 0));
        }
        return new Reply(200, String.join(";", results));
    }

    private Reply addBatchOutput(SystemData system, Map<String, String> params) throws ParseException {
        Reply refused = batchError(system, params.get("data"), "outputs");
        if (refused != null) {
            return refused;
        }
        String[] lines = params.get("data").split(";");
        List<String> results = new ArrayList<String>();
        for (String line : lines) {
            String[] fields = line.split(",", -1);
            String date = checkDate(fields[0]);
            // Only the generated energy is kept; exported energy, peak power, condition,
            // temperatures and the rest of the line are dropped.
            String generated = fields.length > 1 ? present(fields[1], 1) : null;
            if (generated != null) {
                system.outputs.put(date, String.valueOf(Math.round(Double.parseDouble(generated))));
            }
            results.add(date + "," + (generated != null ? 1 : 0));
        }
        return new Reply(200, String.join(";", results));
    }

    private Reply joinTeam(SystemData system, Map<String, String> params) {
        String team = params.get("tid");
        if (team == null || team.isEmpty()) {
            return new Reply(400, "Bad request 400: Invalid Team ID");
        }
        // Any non-empty team id is accepted, while the live service refuses teams that do not
        // exist.
        if (!system.teams.add(team)) {
            return new Reply(400, "Bad request 400: Already a member of the team");
        }
        return new Reply(200, "OK 200: Joined Team");
    }

    /**
     * Stores one status, merging it into a status already stored at the same time. Returns the
     * reason it was refused, or null.
     */
    private String store(SystemData system, String date, String time, String[] values) throws ParseException {
        if (date == null || time == null) {
            return "Date [d] and time [t] are required";
        }
        checkDate(date);
        if (!time.matches("\\d{1,2}:\\d{2}")) {
            return "Invalid time [" + time + "]";
        }
        if (values[1] == null && values[2] == null && values[3] == null && values[4] == null) {
            return "Energy value [v1] or power value [v2] or consumption [v3, v4] must be present";
        }
        for (int i = 7; i <= 12; i++) {
            if (values[i] != null && !system.donation) {
                return "Donation Mode required [v" + i + "]";
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.DAY_OF_YEAR, system.donation ? -90 : -14);
        Date day = format.parse(date);
        if (day.before(format.parse(format.format(oldest.getTime())))) {
            return "Date is older than " + (system.donation ? 90 : 14) + " days [" + date + "]";
        }
        if (date.compareTo(today()) > 0) {
            return "Date is in the future [" + date + "]";
        }
        if (time.length() == 4) {
            time = "0" + time;
        }
        TreeMap<String, String[]> statuses = system.statuses.get(date);
        if (statuses == null) {
            statuses = new TreeMap<String, String[]>();
            system.statuses.put(date, statuses);
        }
        String[] stored = statuses.get(time);
        if (stored == null) {
            statuses.put(time, values);
        } else {
            for (int i = 1; i <= 12; i++) {
                if (values[i] != null) {
                    stored[i] = values[i];
                }
            }
        }
        return null;
    }

    /** Days that have an output or statuses. */
    private java.util.TreeSet<String> days(SystemData system) {
        java.util.TreeSet<String> days = new java.util.TreeSet<String>(system.outputs.keySet());
        for (Map.Entry<String, TreeMap<String, String[]>> day : system.statuses.entrySet()) {
            if (!day.getValue().isEmpty()) {
                days.add(day.getKey());
            }
        }
        return days;
    }

    /** The day's energy: the added output, else the highest energy of its statuses. */
    private long generated(SystemData system, String date) {
        if (system.outputs.containsKey(date)) {
            return Long.parseLong(system.outputs.get(date));
        }
        double energy = 0;
        TreeMap<String, String[]> statuses = system.statuses.get(date);
        if (statuses != null) {
            for (String[] v : statuses.values()) {
                if (v[1] != null) {
                    energy = Math.max(energy, Double.parseDouble(v[1]));
                }
            }
        }
        return Math.round(energy);
    }

    private String outputRecord(SystemData system, String date) {
        long energy = generated(system, date);
        String peakPower = NAN;
        String peakTime = "";
        String minTemp = NAN;
        String maxTemp = NAN;
        double used = 0;
        TreeMap<String, String[]> statuses = system.statuses.get(date);
        if (statuses != null) {
            double peak = -1;
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            for (Map.Entry<String, String[]> entry : statuses.entrySet()) {
                String[] v = entry.getValue();
                if (v[2] != null && Double.parseDouble(v[2]) > peak) {
                    peak = Double.parseDouble(v[2]);
                    peakPower = String.valueOf(Math.round(peak));
                    peakTime = entry.getKey();
                }
                if (v[3] != null) {
                    used = Math.max(used, Double.parseDouble(v[3]));
                }
                if (v[5] != null) {
                    low = Math.min(low, Double.parseDouble(v[5]));
                    high = Math.max(high, Double.parseDouble(v[5]));
                }
            }
            if (low <= high) {
                minTemp = String.valueOf(Math.round(low));
                maxTemp = String.valueOf(Math.round(high));
            }
        }
        // Efficiency and condition are NaN and exported energy and the four import figures are 0
        // here, while the live service fills them from the system size and the added outputs.
        return date + "," + energy + "," + NAN + ",0," + Math.round(used) + ","
                + peakPower + "," + peakTime + "," + NAN + "," + minTemp + "," + maxTemp + ",0,0,0,0";
    }

    /** Average power (W) between the previous status and this one, from their energies. */
    private static String average(String[] previous, String previousTime, String[] current, String time) {
        if (previous == null || previous[1] == null || current[1] == null) {
            return current[2] != null ? current[2] : NAN;
        }
        int minutes = minutes(time) - minutes(previousTime);
        if (minutes <= 0) {
            return NAN;
        }
        double watts = (Double.parseDouble(current[1]) - Double.parseDouble(previous[1])) * 60 / minutes;
        return String.valueOf(Math.round(watts));
    }

    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static String value(String value) {
        return value == null ? NAN : value;
    }

    /** Null for the values the batch format uses to say "not given" (-1, or -1000 for v5, or empty). */
    private static String present(String value, int index) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        double number = Double.parseDouble(value.trim());
        if ((index == 5 && number <= -1000) || (index != 5 && number == -1)) {
            return null;
        }
        return value.trim();
    }

    private static String checkDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setLenient(false);
        if (date == null || date.length() != 8) {
            throw new ParseException("Invalid date [" + date + "]", 0);
        }
        format.parse(date);
        return date;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
