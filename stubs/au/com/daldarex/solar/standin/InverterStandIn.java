// Stand-in for an SMA solar inverter (a device): answers its Bluetooth protocol over a pair of streams.
package au.com.daldarex.solar.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One simulated inverter. serve() runs one Bluetooth connection: the inverter greets, then answers
 * each request read from the link until the link ends.
 * <p>
 * Frame: 0x7E, length (2 bytes LE, whole frame), check byte (XOR of the first three), source and
 * destination address (6 bytes each, in reverse order), frame command (2 bytes LE), payload.
 * Frame command 1 carries a data packet: 0x7E, 0x656003FF, word count, control, destination and
 * source SUSyID and serial, error code, fragments still to come, packet id, data command, data;
 * then a CRC-16 (reflected 0x8408, start and final XOR 0xFFFF) over the bytes between the 0x7E
 * bytes and 0x7E. Inside a data packet 0x11-0x13, 0x7D and 0x7E are sent as 0x7D, b ^ 0x20.
 * <p>
 * Production follows the stand-in's clock: AC power is peakWatts * sin(pi * (hour - 6) / 12)
 * between 06:00 and 18:00 local time; the energy meter is the integral of that curve since
 * COMMISSIONED. Passwords: user 0000, installer 1111.
 */
public class InverterStandIn {
    /** The one Bluetooth address the stand-in answers at. */
    public static final String ADDRESS = "00:80:25:00:00:01";
    /** The address the stand-in tells the app is the app's own. */
    public static final String APP_ADDRESS = "02:00:00:00:00:0A";
    public static final LocalDate COMMISSIONED = LocalDate.of(2015, 1, 1);
    private static final InverterStandIn INSTANCE = new InverterStandIn();

    public final short susyId = 0x83;
    public final int serial = 2100012345;
    public final int peakWatts = 5000;
    public final int modelCode = 0x234D;
    public final byte networkId = 1;
    public final int signalPercent = 80;
    public final ZoneId zone = ZoneId.systemDefault();

    private volatile String userPassword;
    private volatile String installerPassword;
    private volatile long clockOffset;
    private volatile long fixedTime;
    private volatile boolean corruptNext;

    private static final int USER = 0x7, INSTALLER = 0xA;
    private static final int ERR_LOGON = 0x0100, ERR_ACCESS = 0x0017, ERR_NO_DATA = 0x0015;
    private static final int NUM = 28, LONG = 16, TEXT = 40;
    // Data command, register code with its index in the low byte, record size.
    private static final int[][] REGISTERS = {
        {0x53800200, 0x251E01, NUM}, {0x53800200, 0x251E02, NUM},   // DC power per string
        {0x53800200, 0x451F01, NUM}, {0x53800200, 0x451F02, NUM},   // DC voltage per string
        {0x53800200, 0x452101, NUM}, {0x53800200, 0x452102, NUM},   // DC current per string
        {0x51000200, 0x263F01, NUM},                                // AC total power
        {0x51000200, 0x411E01, NUM}, {0x51000200, 0x411F01, NUM}, {0x51000200, 0x412001, NUM}, // max power per phase
        {0x51000200, 0x464001, NUM}, {0x51000200, 0x464101, NUM}, {0x51000200, 0x464201, NUM}, // AC power per phase
        {0x51000200, 0x464801, NUM}, {0x51000200, 0x464901, NUM}, {0x51000200, 0x464A01, NUM}, // AC voltage per phase
        {0x51000200, 0x465001, NUM}, {0x51000200, 0x465101, NUM}, {0x51000200, 0x465201, NUM}, // AC current per phase
        {0x51000200, 0x465701, NUM},                                // grid frequency
        {0x54000200, 0x260101, LONG}, {0x54000200, 0x262201, LONG}, // energy total, today
        {0x54000200, 0x462E01, LONG}, {0x54000200, 0x462F01, LONG}, // operation time, feed-in time
        {0x58000200, 0x821E01, TEXT}, {0x58000200, 0x821F01, TEXT}, // name, device class
        {0x58000200, 0x822001, TEXT}, {0x58000200, 0x823401, TEXT}, // model, software version
        {0x51800200, 0x214801, TEXT}, {0x51800200, 0x416401, TEXT}, // health, grid relay
        {0x52000200, 0x237701, NUM},                                // internal temperature
    };

    private InverterStandIn() {
        reset();
    }

    /** The inverter answering at the given address, or null. */
    public static InverterStandIn at(String address) {
        return ADDRESS.equalsIgnoreCase(address) ? INSTANCE : null;
    }

    /** Back to the defaults: passwords 0000 and 1111, the system clock, nothing corrupted. */
    public void reset() {
        userPassword = "0000";
        installerPassword = "1111";
        clockOffset = 0;
        fixedTime = 0;
        corruptNext = false;
    }

    public void setPasswords(String user, String installer) {
        userPassword = user;
        installerPassword = installer;
    }

    /** Stops the stand-in's clock at the given time (0 lets it follow the system clock again). */
    public void setClock(long millis) {
        fixedTime = millis;
    }

    /** One bit of the next reply to a data, archive or event request is flipped after its CRC. */
    public void corruptNextDataReply() {
        corruptNext = true;
    }

    public long now() {
        return fixedTime != 0 ? fixedTime : System.currentTimeMillis() + clockOffset;
    }

    // Simulated production

    private double sun(long millis) {
        ZonedDateTime z = Instant.ofEpochMilli(millis).atZone(zone);
        double h = z.getHour() + z.getMinute() / 60.0 + z.getSecond() / 3600.0;
        return h > 6 && h < 18 ? Math.sin(Math.PI * (h - 6) / 12) : 0;
    }

    private double sunHours(long millis) {
        ZonedDateTime z = Instant.ofEpochMilli(millis).atZone(zone);
        return Math.min(12, Math.max(0, z.getHour() + z.getMinute() / 60.0 + z.getSecond() / 3600.0 - 6));
    }

    private long days(long millis) {
        return ChronoUnit.DAYS.between(COMMISSIONED, Instant.ofEpochMilli(millis).atZone(zone).toLocalDate());
    }

    private long midnight(long millis) {
        return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }

    public long acWatts(long millis) {
        return Math.round(peakWatts * sun(millis));
    }

    /** DC power of string 1 or 2: the AC power over 96% efficiency, split 55:45. */
    public long dcWatts(long millis, int string) {
        // The 96% efficiency and the 55:45 split are fixed, while a real inverter's efficiency and
        // string shares change with load and shading; at 5000 W AC, string 1 gives round(5000 /
        // 0.96 × 0.55) = 2865 W and string 2 gives 2344 W.
        return Math.round(acWatts(millis) / 0.96 * (string == 1 ? 0.55 : 0.45));
    }

    public long energyWh(long millis) {
        double partial = peakWatts * 12 / Math.PI * (1 - Math.cos(Math.PI * sunHours(millis) / 12));
        return Math.round(days(millis) * peakWatts * 24 / Math.PI + partial);
    }

    private long value(int code, long t) {
        int idx = code & 0xFF, register = code >> 8;
        double s = sun(t);
        long dcVolts = s > 0 ? Math.round(28000 + 9000 * s - 1500 * (idx - 1)) : 0; // 1/100 V
        switch (register) {
            case 0x251E: return dcWatts(t, idx);
            case 0x451F: return dcVolts;
            case 0x4521: return dcVolts == 0 ? 0 : Math.round(dcWatts(t, idx) * 100000.0 / dcVolts); // mA
            case 0x263F: return acWatts(t);
            case 0x411E: case 0x411F: case 0x4120: return peakWatts / 3;
            case 0x4640: case 0x4641: case 0x4642: return Math.round(acWatts(t) / 3.0);
            case 0x4648: case 0x4649: case 0x464A: return phaseVolts(register - 0x4648);
            case 0x4650: case 0x4651: case 0x4652: return Math.round(acWatts(t) / 3.0 * 100000.0 / phaseVolts(register - 0x4650));
            // Grid frequency is fixed at 50.00 Hz, whereas a real inverter reports the measured
            // grid frequency, which drifts around its nominal value.
            case 0x4657: return 5000;                                                   // 1/100 Hz
            case 0x2601: return energyWh(t);
            case 0x2622: return energyWh(t) - energyWh(midnight(t));
            case 0x462E: case 0x462F: return Math.round((days(t) * 12 + sunHours(t)) * 3600);
            // Temperature depends only on the sun curve, from 25.00 °C between 18:00 and 06:00 up
            // to 45.00 °C at noon; a real inverter reports a measured temperature.
            case 0x2377: return Math.round((25 + 20 * s) * 100);                      // 1/100 degC
            default: return 0;
        }
    }

    /** Grid voltage of phase 0, 1 or 2 in 1/100 V. */
    public long phaseVolts(int phase) {
        // Fixed at 230.00, 231.00 and 232.00 V for phases 0 to 2 whatever the time or load; a real
        // inverter reports measured voltages.
        return 23000 + 100 * phase;
    }

    /** Status list: the options, the one in force flagged 1 in the top byte, then 0xFFFFFE. */
    private int[] options(int register, long t) {
        switch (register) {
            case 0x821F: return new int[]{0x01001F41};                                 // solar inverter
            case 0x8220: return new int[]{0x01000000 | modelCode};
            case 0x2148: return new int[]{0x23, 0x01000133, 0x1C7};                    // fault, OK, warning
            default: return sun(t) > 0 ? new int[]{0x01000033, 0x137} : new int[]{0x33, 0x01000137}; // closed, open
        }
    }

    private void putRecord(ByteBuffer b, int[] reg, long t) {
        int code = reg[1], register = code >> 8;
        int type = register == 0x821E ? 0x10 : reg[2] == TEXT && register != 0x8234 ? 0x08 : register == 0x2377 ? 0x40 : 0;
        b.putInt(type << 24 | code).putInt((int) (t / 1000));
        int end = b.position() + reg[2] - 8;
        if (reg[2] == LONG) {
            b.putLong(value(code, t));
        } else if (reg[2] == NUM) {
            while (b.position() < end) b.putInt((int) value(code, t));
        } else if (type == 0x10) {
            b.put(("SN: " + serial).getBytes(StandardCharsets.US_ASCII));
        } else if (type == 0x08) {
            for (int o : options(register, t)) b.putInt(o);
            b.putInt(0xFFFFFE);
        } else {
            for (int i = 0; i < 5; i++) b.putInt(0x02850304); // version 02.85.03.R: major, minor, build, type
        }
        while (b.position() < end) b.put((byte) 0);
    }

    // The link

    private static final class Session {
        int level;
    }

    /** Runs one connection: greets, then answers requests read from in until it ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        Session session = new Session();
        sendRaw(out, 0x0002, new byte[6], le(13).putInt(0x700400).put(networkId).putInt(0).putInt(1).array());
        byte[] frame;
        while ((frame = readFrame(in)) != null) {
            byte[] from = Arrays.copyOfRange(frame, 4, 10);
            byte[] payload = unescape(frame, 18);
            switch (u16(frame, 16)) {
                case 0x0002: // the app echoes the network id: tell it the addresses, then who is in the network
                    sendRaw(out, 0x000A, from, le(13).put(wire(ADDRESS)).put((byte) 2).put(wire(APP_ADDRESS)).array());
                    sendTopology(out, from, true);
                    break;
                case 0x0003: { // link commands: 5 asks for the signal; 10, 2 and 1 build the network
                    int sub = payload.length >= 2 ? u16(payload, 0) : 0;
                    // The signal is fixed at round(80 × 255 / 100) = 204 on every request, while a
                    // real link's strength varies with distance and obstacles.
                    int signal = sub == 5 ? Math.round(signalPercent * 255 / 100f) : 0;
                    sendRaw(out, 0x0004, from, le(6).putShort((short) sub).putShort((short) 0).put((byte) signal).put((byte) 0).array());
                    if (sub == 1) { // the built network: no other inverter joins this one
                        sendTopology(out, from, false);
                        sendRaw(out, 0x0006, from, new byte[]{networkId, 0});
                    }
                    break;
                }
                case 0x0001:
                    answer(session, from, payload, out);
                    break;
                default: // e.g. 0x0201 "ver": nothing to say
                    break;
            }
        }
    }

    /** The network's members, 8 bytes each: address, then 0x0101 for an inverter. */
    private void sendTopology(OutputStream out, byte[] to, boolean withInverter) throws IOException {
        ByteBuffer members = le(withInverter ? 16 : 8);
        if (withInverter) members.put(wire(ADDRESS)).putShort((short) 0x0101);
        sendRaw(out, 0x0005, to, members.put(wire(APP_ADDRESS)).putShort((short) 0x0201).array());
    }

    private void answer(Session session, byte[] from, byte[] q, OutputStream out) throws IOException {
        int n = q.length;
        if (n < 36 || q[0] != 0x7E || q[n - 1] != 0x7E || i32(q, 1) != 0x656003FF || crc(q, 1, n - 4) != u16(q, n - 3)) {
            return; // not a data packet, or damaged: dropped unanswered
        }
        int toSusy = u16(q, 7), toSerial = i32(q, 9);
        if (!(toSusy == 0xFFFF && toSerial == -1) && !(toSusy == susyId && toSerial == serial)) {
            return;
        }
        int command = i32(q, 29), first = n > 39 ? i32(q, 33) : 0, last = n > 43 ? i32(q, 37) : 0;
        long t = now() / 1000 * 1000;
        switch (command) {
            case 0x00000200: // who is there: time, SUSyID at 55, serial at 57
                reply(out, from, q, 0, 0, le(32).putInt(command).putInt(0).putInt(0).putInt((int) (t / 1000))
                        .putInt(0).putInt(0).putShort((short) 0).putShort(susyId).putInt(serial).array(), false);
                return;
            case 0xFFFD040C: { // logon: level, timeout, time, 0, password + key, padded with the key to 12 bytes
                int key = first == USER ? 0x88 : 0xBB;
                StringBuilder pwd = new StringBuilder();
                for (int i = 49; i < Math.min(61, n - 3) && (q[i] & 0xFF) != key; i++) pwd.append((char) ((q[i] - key) & 0xFF));
                boolean ok = first == USER && pwd.toString().equals(userPassword)
                        || first == INSTALLER && pwd.toString().equals(installerPassword);
                session.level = ok ? first : 0;
                reply(out, from, q, ok ? 0 : ERR_LOGON, 0, Arrays.copyOfRange(q, 29, 49), false);
                return;
            }
            case 0xFFFD010E: // logoff
                session.level = 0;
                return;
            case 0xF000020A: // set time (the time is at 45)
                if (session.level != 0) {
                    long set = (i32(q, 45) & 0xFFFFFFFFL) * 1000;
                    clockOffset = set - System.currentTimeMillis();
                    if (fixedTime != 0) fixedTime = set;
                }
                return;
            default:
                break;
        }
        boolean archive = (command & 0xFF000000) == 0x70000000;
        if (session.level == 0 || command == 0x70120200 && session.level != INSTALLER) {
            reply(out, from, q, ERR_ACCESS, 0, le(12).putInt(command).putInt(first).putInt(last).array(), true);
        } else if (!archive) {
            ByteBuffer data = le(12 + REGISTERS.length * TEXT).putInt(command).putInt(first).putInt(last);
            for (int[] reg : REGISTERS) {
                if (reg[0] == command && (reg[1] & 0xFFFFFF) >= (first & 0xFFFFFF) && (reg[1] & 0xFFFFFF) <= (last & 0xFFFFFF)) {
                    putRecord(data, reg, t);
                }
            }
            reply(out, from, q, data.position() == 12 ? ERR_NO_DATA : 0, 0, Arrays.copyOf(data.array(), data.position()), true);
        } else {
            List<byte[]> records = archive(command, (first & 0xFFFFFFFFL) * 1000, (last & 0xFFFFFFFFL) * 1000, t);
            int per = command == 0x70000200 || command == 0x70200200 ? 36 : 9;
            int fragments = Math.max(1, (records.size() + per - 1) / per);
            for (int f = 0; f < fragments; f++) {
                List<byte[]> part = records.subList(Math.min(records.size(), f * per), Math.min(records.size(), (f + 1) * per));
                ByteBuffer data = le(12 + part.size() * (per == 36 ? 12 : 48)).putInt(command).putInt(f * per).putInt(f * per + part.size());
                for (byte[] r : part) data.put(r);
                reply(out, from, q, 0, fragments - 1 - f, data.array(), true);
            }
        }
    }

    /** Day (5-minute meter readings), month (meter at each midnight) or event records in the window. */
    private List<byte[]> archive(int command, long start, long end, long now) {
        List<byte[]> records = new ArrayList<>();
        long to = Math.min(end, now);
        if (command == 0x70000200) {
            for (long t = (start + 299999) / 300000 * 300000; t <= to; t += 300000) {
                records.add(le(12).putInt((int) (t / 1000)).putLong(energyWh(t)).array());
            }
            return records;
        }
        for (LocalDate d = Instant.ofEpochMilli(start).atZone(zone).toLocalDate(); ; d = d.plusDays(1)) {
            long m = d.atStartOfDay(zone).toInstant().toEpochMilli();
            if (m > to) {
                return records;
            }
            if (command == 0x70200200) {
                records.add(le(12).putInt((int) (m / 1000)).putLong(energyWh(m)).array());
                continue;
            }
            // events: feed-in starts at 06:00 and stops at 18:00; the installer's log adds a self-test at 05:50
            long day = ChronoUnit.DAYS.between(COMMISSIONED, d);
            long[][] events = {{350, 3, 2}, {360, 1, 0}, {1080, 2, 1}}; // minute of day, event number, kind
            for (long[] e : events) {
                long t = m + e[0] * 60000;
                if (t < start || t > to || e[1] == 3 && command != 0x70120200) continue;
                records.add(le(48).putInt((int) (t / 1000)).putShort((short) 1).putShort(susyId).putInt(serial)
                        .putShort((short) (command == 0x70120200 ? INSTALLER : USER)).putShort((short) e[2])
                        .putInt(100 + (int) e[1]).putInt(peakWatts).putInt(200 + (int) e[1]).putInt((int) (day * 3 + e[1]))
                        .putInt(0).putInt(0).putInt(0).putInt(0).array());
            }
        }
    }

    // Framing

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int i32(byte[] b, int i) {
        return ByteBuffer.wrap(b, i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** "01:02:03:04:05:06" is sent as 06 05 04 03 02 01. */
    private static byte[] wire(String address) {
        String[] parts = address.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        return b;
    }

    static int crc(byte[] b, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? c >>> 1 ^ 0x8408 : c >>> 1;
        }
        return c ^ 0xFFFF;
    }

    private static byte[] unescape(byte[] frame, int from) {
        ByteBuffer b = ByteBuffer.allocate(frame.length);
        for (int i = from; i < frame.length; i++) {
            b.put(frame[i] == 0x7D && i + 1 < frame.length ? (byte) (frame[++i] ^ 0x20) : frame[i]);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Reads up to the next frame whose check byte is right; null at the end of the link. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b != 0x7E) continue;
            int lo = in.read(), hi = in.read(), check = in.read();
            if (check < 0) return null;
            int len = lo | hi << 8;
            if ((0x7E ^ lo ^ hi) != check || len < 18) continue;
            byte[] frame = new byte[len];
            frame[0] = 0x7E;
            frame[1] = (byte) lo;
            frame[2] = (byte) hi;
            frame[3] = (byte) check;
            for (int i = 4, r; i < len; i += r) {
                if ((r = in.read(frame, i, len - i)) < 0) return null;
            }
            return frame;
        }
        return null;
    }

    private void sendRaw(OutputStream out, int command, byte[] to, byte[] payload) throws IOException {
        ByteBuffer f = le(18 + payload.length);
        f.put((byte) 0x7E).putShort((short) (18 + payload.length)).put((byte) (0x7E ^ (18 + payload.length) ^ (18 + payload.length) >> 8));
        f.put(wire(ADDRESS)).put(to).putShort((short) command).put(payload);
        out.write(f.array());
        out.flush();
    }

    /** A data packet answering q: addressed back to q's sender, same control, packet id echoed. */
    private void reply(OutputStream out, byte[] to, byte[] q, int error, int fragments, byte[] data, boolean dataReply) throws IOException {
        ByteBuffer p = le(29 + data.length + 2);
        p.put((byte) 0x7E).putInt(0x656003FF).put((byte) ((24 + data.length) / 4)).put(q[6])
                .put(q, 15, 6).put(q, 13, 2).putShort(susyId).putInt(serial).put(q, 21, 2)
                .putShort((short) error).putShort((short) fragments).put(q, 27, 2).put(data);
        p.putShort((short) crc(p.array(), 1, p.position() - 1));
        byte[] packet = p.array();
        if (dataReply && corruptNext) {
            corruptNext = false;
            packet[packet.length - 3] ^= 0x01;
        }
        ByteBuffer escaped = ByteBuffer.allocate(packet.length * 2 + 1);
        escaped.put(packet[0]);
        for (int i = 1; i < packet.length; i++) {
            byte b = packet[i];
            if (b == 0x7D || b == 0x7E || b >= 0x11 && b <= 0x13) {
                escaped.put((byte) 0x7D).put((byte) (b ^ 0x20));
            } else {
                escaped.put(b);
            }
        }
        escaped.put((byte) 0x7E);
        sendRaw(out, 0x0001, to, Arrays.copyOf(escaped.array(), escaped.position()));
    }

    // An in-memory link (for transports that hand the app streams, e.g. a Robolectric socket shadow)

    /** Opens a connection to this inverter, served on a daemon thread until either side closes. */
    public Link connect() {
        final Link link = new Link();
        Thread thread = new Thread(() -> {
            try {
                serve(link.toInverter.in, link.toApp.out);
            } catch (IOException ex) {
                // the app closed the link
            } finally {
                link.close();
            }
        }, "inverter-stand-in");
        thread.setDaemon(true);
        thread.start();
        return link;
    }

    public static final class Link {
        private final Pipe toApp = new Pipe(), toInverter = new Pipe();

        /** What the inverter sends. */
        public InputStream getInputStream() {
            return toApp.in;
        }

        /** What the app sends. */
        public OutputStream getOutputStream() {
            return toInverter.out;
        }

        public void close() {
            toApp.close();
            toInverter.close();
        }
    }

    /** Bytes written to out are read from in, in order; each write arrives whole. */
    private static final class Pipe {
        private byte[] data = new byte[0];
        private int next;
        private boolean closed;

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (next == data.length && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException ex) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (next == data.length) return -1;
                    int n = Math.min(len, data.length - next);
                    System.arraycopy(data, next, b, off, n);
                    next += n;
                    return n;
                }
            }

            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return data.length - next;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed) throw new IOException("link closed");
                    byte[] more = Arrays.copyOf(Arrays.copyOfRange(data, next, data.length), data.length - next + len);
                    System.arraycopy(b, off, more, data.length - next, len);
                    data = more;
                    next = 0;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }
}
