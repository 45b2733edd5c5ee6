/*
 * Talks to the PVOutput r2 web service over HTTPS and converts between its text replies and the
 * app's status and output entities. Each public request method picks a system id and API key from
 * either the application-wide settings or the given inverter. It builds a path with a query or
 * form body, sends it synchronously through the shared client from PvOutputClient, and packs the
 * status code, the rate-limit header, the split reply values or the error text into an ApiResult.
 * The apply methods copy one downloaded row into an entity and report whether a local upload is
 * still needed. The build query methods produce the query string or CSV row that the upload
 * methods send. Every method is static, and every request blocks the calling thread.
 */
package au.com.daldarex.solar.android.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PvoOutputApi {

    /**
     * Plain holder that each ApiResult-returning request fills in. statusCode is set once a
     * response arrives, and failed plus errorMessage mark a non-200 reply, a blank body or a
     * caught exception.
     */
    public static class ApiResult {
        /**
         * Stays null unless the reply was 200 with a non-blank body and the method splits the
         * body; the upload methods never fill it.
         */
        public List<String> values = null;
        /**
         * Stays at -1 when the request threw before any response was received.
         */
        public int statusCode = -1;
        public boolean failed = false;
        public String errorMessage = null;
        /**
         * Stays at -1 when the X-Rate-Limit-Remaining header is missing or is not an integer.
         */
        public int rateLimitRemaining = -1;
    }

    /**
     * Simple logger helper. Logs with android.util.Log and, if PVOutput error reporting is enabled,
     * accumulates the log output and reports it when a warning or error is logged.
     */
    static class RequestLog {
        /**
         * Null when error reporting is off, so every log method then only writes to logcat;
         * otherwise it collects the messages of one request in call order.
         */
        private final StringBuilder buffer;

        /**
         * Reads the preference once at construction, so a later change to it does not affect a log
         * that already exists.
         */
        private RequestLog(Context context) {
            if (reportPvoErrors(context)) {
                buffer = new StringBuilder();
            } else {
                buffer = null;
            }
        }

        /**
         * Info lines are buffered but never build an exception themselves; they only add context
         * to a later warning or error.
         */
        void logInfo(String tag, String msg) {
            Log.i(tag, msg);
            if (buffer != null)
                buffer.append(tag).append(": ").append(msg);
        }

        void logWarning(String tag, String msg) {
            Log.w(tag, msg);
            if (buffer != null) {
                buffer.append(tag).append(": ").append(msg);
                // Builds a UtilsjException from everything buffered so far, earlier info lines
                // included; the object is neither thrown nor kept here, so the request carries on
                // normally.
                new com.workplacesystems.utilsj.UtilsjException(buffer.toString());
            }
        }

        void logError(String tag, String msg) {
            // Same buffering as logWarning, but written to logcat at error level.
            Log.e(tag, msg);
            if (buffer != null) {
                buffer.append(tag).append(": ").append(msg);
                new com.workplacesystems.utilsj.UtilsjException(buffer.toString());
            }
        }

        void logException(String tag, String msg, Exception e) {
            Log.e(tag, msg, e);
            if (buffer != null) {
                buffer.append(tag).append(": ").append(msg);
                // Passes the caught exception as the cause, so its stack trace goes along with the
                // buffered text.
                new com.workplacesystems.utilsj.UtilsjException(buffer.toString(), e);
            }
        }
    }

    private static boolean reportPvoErrors(Context context) {
        // Defaults to false, so nothing is buffered until the user turns the
        // os.report_pvoutput_errors preference on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("os.report_pvoutput_errors", false);
    }

    /**
     * A null inverter, or one that uses the master key, follows the application's donation mode;
     * any other inverter uses its own donation flag.
     */
    private static boolean useDonationKey(OSApplication application, InverterEntity entity) {
        if (entity == null) {
            return application.isDonationMode();
        } else if (entity.isUseMasterKey()) {
            return application.isDonationMode();
        } else
            return entity.isDonationMode();
    }

    /**
     * Returns the application key for a null inverter or a master-key inverter, and the inverter's
     * own key otherwise.
     */
    private static String getApiKey(OSApplication application, InverterEntity entity) {
        if (entity == null) {
            return application.getPvoSystemKey();
        } else if (entity.isUseMasterKey()) {
            return application.getPvoSystemKey();
        } else
            return entity.getPvoSysKey();
    }

    /**
     * The application system id is used for a null inverter, or for a master-key inverter in
     * donation mode. A master-key inverter without donation mode keeps its own id, paired with the
     * master key from getApiKey.
     */
    private static String getSysId(OSApplication application, InverterEntity entity) {
        if (entity == null) {
            return application.getPvoSystemId();
        } else if (entity.isUseMasterKey() && useDonationKey(application, entity)) {
            return application.getPvoSystemId();
        } else
            return entity.getPvoSysId();
    }

    /**
     * Resolve the PVOutput host to use from the user preference. Defaults to "pvoutput.org".
     *
     * @param context an Android context
     * @return the host name, either "us.pvoutput.org" or "pvoutput.org"
     */
    public static String getPvoHost(Context context) {
        // A stored pvoutput.host string always wins. Only when it is unset does the boolean
        // preference choose the default; for example, host unset and flag true gives
        // us.pvoutput.org.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pvoutput.host", PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("pvoutput.use_us_pvoutput_host", false) ? "us.pvoutput.org" : "pvoutput.org");
    }

    private static void readRateLimitHeader(ApiResult apiResult, Response response) {
        // Only this header feeds rateLimitRemaining; it is read before the body is consumed.
        String value = response.header("X-Rate-Limit-Remaining");
        if (value != null) {
            try {
                // A malformed value is ignored, so the -1 default remains.
                apiResult.rateLimitRemaining = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Checks the status about all readings for the date
     */
    public static ApiResult getDailyStatus(Context context, InverterEntity inverter, GregorianCalendar when) {
        // SimpleDateFormat uses the default time zone, so the date string follows the device zone
        // rather than the zone stored in the calendar.
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String date = df.format(when.getTime());
        // The date string is passed on unencoded, so any direct caller of fetchStatus must supply
        // the same plain yyyyMMdd form.
        return fetchStatus(context, inverter, date);
    }

    /**
     * Fetch the status of all readings for <code>date</code> from PVOutput
     */
    public static ApiResult fetchStatus(Context context, InverterEntity inverter, String date) {
        // A fresh RequestLog per call keeps the buffered text limited to this one request.
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/getstatus.jsp");
        uri.append("?").append("d=").append(date);
        // h, asc and limit are the same on every status fetch; limit caps the reply at 288 rows.
        uri.append("&").append("h=").append("1");
        uri.append("&").append("asc=").append("1");
        uri.append("&").append("limit=").append("288");
        // Only in donation mode: ext=1 is always added, and sid1 names the inverter's system when
        // a master-key inverter's id differs from the application's.
        if (useDonationKey(application, inverter)) {
            if (inverter.isUseMasterKey() && !inverter.getPvoSysId().equals(application.getPvoSystemId())) {
                uri.append("&").append("sid1=").append(inverter.getPvoSysId());
            }
            uri.append("&").append("ext=1");
        }

        OkHttpClient client = PvOutputClient.getHttpClient();
        // Port 443 with the resolved host. The id and key come from getSysId and getApiKey, so
        // they agree with the sid1 choice made above.
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(), getSysId(application, inverter), getApiKey(application, inverter), null, log);
        try {
            // Blocks until the reply arrives or the client gives up with an exception.
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            // string() consumes the body, so it can be read only once; status and header are
            // captured before it.
            String result = response.body().string();

            // A blank or whitespace-only body counts as a failure even when the status is 200.
            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                    // Each ';'-separated record becomes one list element, and split drops trailing
                    // empties; for example, "r1;r2;" gives two elements, r1 and r2.
                    String[] splits = result.split(";");
                    apiResult.values = Arrays.asList(splits);
                } else {
                    apiResult.failed = true;
                    // The server's reply text becomes the error message, so callers see PVOutput's
                    // own wording.
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                // With no body text to report, the message carries only the status code, for
                // example "http status: 401".
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            // Logged after every response, whether it succeeded or failed.
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    /**
     * Gets the existing outputs from PVOutput on a monthly basis.
     *
     * @param context   an android context
     * @param inverter  the inverter to fetch outputs for
     * @return  an API status result
     */
    public static ApiResult getMonthlyOutputs(Context context, InverterEntity inverter) {
        // Monthly aggregation takes no date range, so both calendars are passed as null.
        return requestOutputs(context, inverter, null, null, true);
    }

    public static ApiResult getOutputs(Context context, InverterEntity inverter, GregorianCalendar startCal, GregorianCalendar endCal) {
        return requestOutputs(context, inverter, startCal, endCal, false);
    }

    /**
     * startCal and endCal are read only when monthly is false, and must then be non-null.
     */
    private static ApiResult requestOutputs(Context context, InverterEntity inverter,
                                            GregorianCalendar startCal, GregorianCalendar endCal,
                                            boolean monthly) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        StringBuilder uri = new StringBuilder("/service/r2/getoutput.jsp");
        uri.append("?");
        // a=m replaces the df/dt range, so the first parameter after '?' is either a=m or df.
        if (monthly)
            uri.append("a=m");
        else {
            // Both ends of the range use the default-zone yyyyMMdd format.
            uri.append("df=").append(df.format(startCal.getTime()));
            uri.append("&").append("dt=").append(df.format(endCal.getTime()));
        }
        // The page size depends on donation mode: 150 rows with the donation key, otherwise 50.
        uri.append("&").append("limit=");
        if (useDonationKey(application, inverter))
            uri.append("150");
        else
            uri.append("50");

        // Same sid1 rule as the status fetch, but no ext flag is sent for outputs.
        if (useDonationKey(application, inverter) && inverter.isUseMasterKey() && !inverter.getPvoSysId().equals(application.getPvoSystemId())) {
            uri.append("&").append("sid1=").append(inverter.getPvoSysId());
        }

        OkHttpClient client = PvOutputClient.getHttpClient();
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(),
                getSysId(application, inverter), getApiKey(application, inverter), null, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                    // Split exactly like the status reply, one list element per ';'-separated
                    // record.
                    String[] splits = result.split(";");
                    apiResult.values = Arrays.asList(splits);
                } else {
                    apiResult.failed = true;
                    // Non-200 replies keep the body as the message and leave values null.
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    /**
     * Upload a batch of output entries
     */
    public static ApiResult addBatchOutput(Context context, InverterEntity inverter, String batch) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/addbatchoutput.jsp");

        // batch is sent as the single form field data; FormBody url-encodes it, so callers pass
        // the raw batch text.
        FormBody batchBody = new FormBody.Builder()
                .add("data", batch)
                .build();

        OkHttpClient client = PvOutputClient.getHttpClient();
        // Always sends the inverter's own system id, even when getApiKey returns the master key;
        // the read methods use getSysId instead.
        Request request = PvOutputClient.buildPostRequest(getPvoHost(context), 443, uri.toString(), inverter.getPvoSysId(), getApiKey(application, inverter), null, batchBody, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                // Success is only logged; uploads parse nothing, so values stays null.
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                } else {
                    apiResult.failed = true;
                    // A rejected batch keeps PVOutput's reply text as the error for the caller to
                    // show or retry on.
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            // The remaining-rate count is logged for uploads too, so callers can read it from the
            // result before sending more batches.
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    /**
     * Upload one statusEntry entry
     */
    public static ApiResult addStatus(Context context, InverterEntity inverter, StatusEntity statusEntity) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        // useCsv false gives a query string that already starts with "?d=", which is appended
        // directly to the path below.
        String queryString = buildStatusQuery(application, inverter, statusEntity, false);

        OkHttpClient client = PvOutputClient.getHttpClient();
        // Uses the inverter's own system id, like the batch uploads.
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, "/service/r2/addstatus.jsp" + queryString, inverter.getPvoSysId(), getApiKey(application, inverter), null, log);

        try {
            // Only one entry is sent per call; several entries go through addBatchStatus instead.
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                } else {
                    apiResult.failed = true;
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }


    /**
     * Upload a list of status entries to PVOutput
     */
    public static ApiResult addBatchStatus(Context context, InverterEntity inverter, String batch) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/addbatchstatus.jsp");

        // Besides data, c1 is set to "0" on every batch status upload.
        FormBody batchBody = new FormBody.Builder()
                .add("data", batch)
                .add("c1", "0")
                .build();

        OkHttpClient client = PvOutputClient.getHttpClient();
        // Credentials follow the same rule as addBatchOutput: the inverter's own id with the key
        // chosen by getApiKey.
        Request request = PvOutputClient.buildPostRequest(getPvoHost(context), 443, uri.toString(), inverter.getPvoSysId(), getApiKey(application, inverter), null, batchBody, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                // A 200 reply is only logged; no per-entry result is parsed from it.
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                } else {
                    apiResult.failed = true;
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    /**
     * Uses the inverter's own system id with the key chosen by getApiKey.
     */
    public static String joinTeam(Context context, InverterEntity entity) {
        OSApplication application = (OSApplication) context.getApplicationContext();
        return sendJoinTeam(context, getApiKey(application, entity), entity.getPvoSysId());
    }

    /**
     * Send a request to join team 803
     * @return  the response body, or an error message if the request failed
     */
    public static String joinTeam(Context context) {
        // Uses only the application-level key and system id.
        OSApplication application = (OSApplication) context.getApplicationContext();
        return sendJoinTeam(context, application.getPvoSystemKey(), application.getPvoSystemId());
    }

    /**
     * Returns the raw body for any status code, and on an exception returns that exception's
     * message, which may be null. The status code is logged but not returned.
     */
    private static String sendJoinTeam(Context context, String apiKey, String sysId) {
        RequestLog log = new RequestLog(context);
        StringBuilder uri = new StringBuilder("/service/r2/jointeam.jsp");
        // The team id 803 is fixed in the query.
        uri.append("?").append("tid=").append("803");

        OkHttpClient client = PvOutputClient.getHttpClient();
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(), sysId, apiKey, null, log);
        String result;
        try {
            Response response = client.newCall(request).execute();
            int statusCode = response.code();
            result = response.body().string();

            // Only the log level differs by status; the body is returned the same way either way.
            if (result != null && result.trim().length() > 0) {
                if (statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + statusCode + "] " + result);
                } else {
                    log.logWarning("doInBackground", "<<< [" + statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                log.logWarning("doInBackground", "<<< [" + statusCode + "]");
            }
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            result = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            result = ex.getMessage();
        }
        return result;
    }

    public static ApiResult getSystemInfo(Context context) {
        // A null inverter makes every credential helper fall back to the application's settings.
        return getSystemInfoFor(context, null);
    }

    public static ApiResult getSystemInfoFor(Context context, InverterEntity inv) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/getsystem.jsp");
        // donations=1 is requested on every system-info call.
        uri.append("?").append("donations=1");

        if (useDonationKey(application, inv)) {
            // Here inv may be null, so it is checked before the master-key test.
            if (inv != null && inv.isUseMasterKey() && !inv.getPvoSysId().equals(application.getPvoSystemId())) {
                uri.append("&").append("sid1=").append(inv.getPvoSysId());
            }
        }
        OkHttpClient client = PvOutputClient.getHttpClient();
        // With a null inv, getSysId and getApiKey both return the application's credentials.
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(), getSysId(application, inv), getApiKey(application, inv), null, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                    // Splits on both ',' and ';', so every section ends up in one flat list; for
                    // example, "a,b;c" gives [a, b, c].
                    String[] splits = result.split(",|;");
                    apiResult.values = Arrays.asList(splits);
                } else {
                    apiResult.failed = true;
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    /**
     * Uses the given key and id directly, skipping the inverter and application credential rules;
     * the reply is split the same way as in getSystemInfoFor.
     */
    public static ApiResult getSystemDonations(Context context, String sysKey, String sysId) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/getsystem.jsp");
        uri.append("?").append("donations=1");

        OkHttpClient client = PvOutputClient.getHttpClient();
        // The caller's sysId and sysKey are sent as given, so the reply describes whichever system
        // they identify.
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(), sysId, sysKey, null, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);
            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                    // Same flat ','-or-';' split as getSystemInfoFor, so callers can read both
                    // results by the same indices.
                    String[] splits = result.split(",|;");
                    apiResult.values = Arrays.asList(splits);
                } else {
                    apiResult.failed = true;
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;
    }

    public static ApiResult getStatistics(Context context, InverterEntity entity) {
        RequestLog log = new RequestLog(context);
        ApiResult apiResult = new ApiResult();
        OSApplication application = (OSApplication) context.getApplicationContext();

        StringBuilder uri = new StringBuilder("/service/r2/getstatistic.jsp");
        // sid1 is the only possible parameter here, so it starts the query with '?'; without it
        // the path has no query at all.
        if (useDonationKey(application, entity) && entity.isUseMasterKey() && !entity.getPvoSysId().equals(application.getPvoSystemId())) {
            uri.append("?").append("sid1=").append(entity.getPvoSysId());
        }

        OkHttpClient client = PvOutputClient.getHttpClient();
        // The id and key follow getSysId and getApiKey, matching the sid1 choice above.
        Request request = PvOutputClient.buildGetRequest(getPvoHost(context), 443, uri.toString(), getSysId(application, entity), getApiKey(application, entity), null, log);
        try {
            Response response = client.newCall(request).execute();
            apiResult.statusCode = response.code();
            readRateLimitHeader(apiResult, response);

            String result = response.body().string();

            if (result != null && result.trim().length() > 0) {
                if (apiResult.statusCode == 200) {
                    log.logInfo("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                    // Split on ',' only, treating the reply as a single comma-separated record.
                    String[] splits = result.split(",");
                    apiResult.values = Arrays.asList(splits);
                } else {
                    apiResult.failed = true;
                    apiResult.errorMessage = result;
                    log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "] " + result);
                }
            } else {
                // oops, not a valid result from PVOutput
                apiResult.failed = true;
                apiResult.errorMessage = "http status: " + apiResult.statusCode;
                log.logWarning("doInBackground", "<<< [" + apiResult.statusCode + "]");
            }
            log.logInfo("doInBackground", "limitRemaining: " + apiResult.rateLimitRemaining);
        } catch (IOException ex) {
            log.logError("doInBackground", "Connection: " + ex.getMessage());
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        } catch (Exception ex) {
            log.logException("doInBackground", "Unknown: ", ex);
            apiResult.failed = true;
            apiResult.errorMessage = ex.getMessage();
        }
        return apiResult;

    }

    /**
     * Set the pvo_* values into a statusEntity object
     *
     * @param inverter     the parent inverter
     * @param statusEntity the entity to update
     * @param now          now
     * @param values       the value array value to set
     * @return <b>true</b> if the local values differ from the PVOutput values
     */
    public static boolean applyStatusValues(InverterEntity inverter, StatusEntity statusEntity, Date now, String[] values) {
        // Fall back to the next field when the power value is NaN.
        if (values[4].equalsIgnoreCase("NaN")) {
            // Either field passes through parseLongOrZero, so text that cannot be parsed becomes 0
            // rather than throwing.
            statusEntity.setPvoPower(parseLongOrZero(values[5]));
        } else {
            statusEntity.setPvoPower(parseLongOrZero(values[4]));
        }
        // Energy values are divided by 1000, so "12345" becomes 12.345; hasStatusChanged
        // multiplies back by 1000 to compare.
        statusEntity.setPvoDayEnergy(parseDoubleOrZero(values[2]) / 1000);
        // values must hold at least 11 elements, since indices up to 10 are read unconditionally.
        statusEntity.setPvoPowerConsumption(parseLongOrZero(values[8]));
        statusEntity.setPvoEnergyConsumption(parseDoubleOrZero(values[7]) / 1000);
        statusEntity.setV5(parseDoubleOrZero(values[9]));
        statusEntity.setV6(parseDoubleOrZero(values[10]));

        // More than 11 elements means the extended fields are present and indices 11 through 16
        // are read, so such a row needs at least 17 elements.
        if (values.length > 11) {
            statusEntity.setV7(parseDoubleOrZero(values[11]));
            statusEntity.setV8(parseDoubleOrZero(values[12]));
            statusEntity.setV9(parseDoubleOrZero(values[13]));
            statusEntity.setV10(parseDoubleOrZero(values[14]));
            statusEntity.setV11(parseDoubleOrZero(values[15]));
            statusEntity.setV12(parseDoubleOrZero(values[16]));
            // PVOutputExt is added only for extended rows, while PVOutput below is added for every
            // row.
            statusEntity.addSource(DataSource.PVOutputExt);
        }

        statusEntity.addSource(DataSource.PVOutput);
        statusEntity.setPvoUpdatedDate(now);
        // Marks the entity for saving even when nothing differs from the local values.
        statusEntity.setModified(true);

        // The result depends only on the PVOutput values set here and the entity's local fields.
        return hasStatusChanged(inverter, statusEntity);
    }

    public static boolean applyOutputValues(InverterEntity inverter, OutputEntity outputEntity, Date now, String[] values) {

        // values must hold at least 14 elements; indices 0 and 2 are not read.
        outputEntity.setPvoDayEnergy(parseDoubleOrZero(values[1]) / 1000);
        outputEntity.setPvoEnergyExported(parseDoubleOrZero(values[3]) / 1000);
        outputEntity.setPvoEnergyConsumption(parseDoubleOrZero(values[4]) / 1000);
        outputEntity.setPvoPeakPower(parseLongOrZero(values[5]));
        // Peak time and condition are stored as raw strings without any parsing.
        outputEntity.setPvoPeakTime(values[6]);
        outputEntity.setPvoCondition(values[7]);
        // Temperatures go through parseLongOrZero, so a decimal such as "21.5" is stored as 0.
        outputEntity.setPvoMinTemp(parseLongOrZero(values[8]));
        outputEntity.setPvoMaxTemp(parseLongOrZero(values[9]));
        outputEntity.setPvoPeakEnergyImport(parseDoubleOrZero(values[10]) / 1000);
        outputEntity.setPvoOffPeakEnergyImport(parseDoubleOrZero(values[11]) / 1000);
        outputEntity.setShoulderEnergyImport(parseDoubleOrZero(values[12]) / 1000);
        outputEntity.setHighShoulderEnergyImport(parseDoubleOrZero(values[13]) / 1000);

        outputEntity.addSource(DataSource.PVOutput);
        outputEntity.setPvoUpdatedDate(now);
        outputEntity.setModified(true);

        // Returns true only when the local day energy exceeds PVOutput's.
        return isOutputBehind(inverter, outputEntity);
    }

    /**
     * Determines if the local status entity differs from PVOutput's statusEntry entry
     *
     * @param inverter       the inverter this statusEntry belongs to
     * @param statusEntity the statusEntry entity to be checked
     * @return <b>true</b> if we need to upload a statusEntry update.
     */
    public static boolean hasStatusChanged(InverterEntity inverter, StatusEntity statusEntity) {
        // Starts out equal, so when v1 is not uploaded only power decides the result.
        boolean pvoEqual = true;

        // Only check it we're set to upload status values
        if (inverter.isUploadV1()) {
            long inverterDayEnergy;
            // Both energies are compared as thousandths rounded to whole numbers; for example,
            // 12.3454 and 12.3449 both become 12345 and count as equal.
            long pvoDayEnergy = Math.round(statusEntity.getPvoDayEnergy() * 1000);
            // The live fields replace the stored ones whenever the entity has a Live data source.
            if (statusEntity.isDataSource(DataSource.Live)) {
                inverterDayEnergy = Math.round(statusEntity.getLiveDayEnergy() * 1000);
            } else {
                inverterDayEnergy = Math.round(statusEntity.getDayEnergy() * 1000);
            }
            if (pvoDayEnergy != inverterDayEnergy) {
                pvoEqual = false;
            }
        }

        // The same Live check picks which power field is compared, so energy and power always come
        // from the same side.
        if (statusEntity.isDataSource(DataSource.Live)) {
            // Power is compared exactly; any difference, or an energy mismatch found above, means
            // an upload is needed.
            if (!pvoEqual || (statusEntity.getPvoPower() != statusEntity.getLivePower())) {
                return true;
            }
        } else {
            if (!pvoEqual || (statusEntity.getPvoPower() != statusEntity.getPower())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if we need to upload an output entry to PVOutput.
     *
     * @param inverter     the inverter this output belongs to
     * @param outputEntity the output entity to be checked
     * @return True if the local data is ahead of PVOutput (needs updating). False otherwise.
     */
    public static boolean isOutputBehind(InverterEntity inverter, OutputEntity outputEntity) {
        // Same rounding to whole thousandths as hasStatusChanged.
        long pvoDayEnergy = Math.round(outputEntity.getPvoDayEnergy() * 1000);
        long localDayEnergy = Math.round(outputEntity.getDayEnergy() * 1000);

        // A higher value on PVOutput never asks for an upload; for example, PVOutput 12.5 against
        // local 12.0 compares 12500 < 12000, which is false.
        return pvoDayEnergy < localDayEnergy;
    }

    /**
     * Returns 0 for "NaN" in any letter case, which Double.parseDouble would otherwise accept, and
     * for text it rejects. s must not be null, since equalsIgnoreCase is called on it.
     */
    private static double parseDoubleOrZero(String s) {
        double val = 0;
        try {
            if (!s.equalsIgnoreCase("NaN")) {
                val = Double.parseDouble(s);
            }
        } catch (NumberFormatException e) {
        }
        return val;
    }

    /**
     * Accepts only integer text; "12.5" throws inside and yields 0, and s must not be null.
     */
    private static long parseLongOrZero(String s) {
        long val = 0;
        try {
            if (!s.equalsIgnoreCase("NaN")) {
                val = Long.parseLong(s);
            }
        } catch (NumberFormatException e) {
        }
        return val;
    }

    /**
     * Never writes '?', so it has to follow a first call to appendParamWithSeparator with
     * questionMark true.
     */
    private static void appendParam(StringBuilder sb, boolean useCsv, String name, String value) {
        appendParamWithSeparator(sb, useCsv, name, value, false);
    }

    /**
     * In query mode writes "?name=value" or "&name=value". In CSV mode the name is dropped and the
     * bare value is written, preceded by ',' unless it is the first field. For example, d then t
     * gives "?d=X&t=Y" or "X,Y".
     */
    private static void appendParamWithSeparator(StringBuilder sb, boolean useCsv, String name, String value, boolean questionMark) {
        if (!useCsv) {
            if (questionMark)
                sb.append("?");
            else
                sb.append("&");
            sb.append(name).append("=");
        }
        if (useCsv && !questionMark)
            sb.append(",");
        sb.append(value);
    }

    public static String buildOutputQuery(OSApplication application, InverterEntity inverter, OutputEntity outputEntity, boolean useCsv) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(outputEntity.getDate());
        // When isUseInverterTime is false, the inverter's stored time difference is added in
        // milliseconds before formatting, which can move the date across midnight.
        if (!inverter.isUseInverterTime()) {
            cal.setTimeInMillis(cal.getTimeInMillis() + (outputEntity.getInverter().getTimeDifference()));
        }
        String outputDate = dateFormat.format(cal.getTime());

        StringBuilder sb = new StringBuilder();
        appendParamWithSeparator(sb, useCsv, "d", outputDate, true);
        // Energy is multiplied by 1000 and rounded to a whole number, so 12.3456 gives "12346";
        // Locale.US keeps the digits ASCII.
        appendParam(sb, useCsv, "g", String.format(Locale.US, "%.0f", outputEntity.getDayEnergy() * 1000));

        return sb.toString();
    }

    public static String buildStatusQuery(OSApplication application, InverterEntity inverter, StatusEntity statusEntity, boolean useCsv) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(statusEntity.getDateTime());
        if (!inverter.isUseInverterTime()) {
            // Uses the status entity's own time difference rather than the inverter's.
            cal.setTimeInMillis(cal.getTimeInMillis() + (statusEntity.getTimeDifference()));
        }
        String statusDate = dateFormat.format(cal.getTime());
        // Date and time come from the same shifted instant, so a shift past midnight changes both
        // together.
        String statusTime = timeFormat.format(cal.getTime());

        StringBuilder sb = new StringBuilder();
        // The date is always the first field, which is what puts '?' at the start in query mode
        // and no comma before it in CSV.
        appendParamWithSeparator(sb, useCsv, "d", statusDate, true);
        appendParam(sb, useCsv, "t", statusTime);

        // Non-live entries send only energy and power, with no v3 or later fields even in CSV.
        if (!statusEntity.isDataSource(DataSource.Live)) {
            if (inverter.isUploadV1()) {
                appendParam(sb, useCsv, "v1", String.format(Locale.US, "%.0f", statusEntity.getDayEnergy() * 1000));
            } else if (useCsv) {
                appendParam(sb, useCsv, "v1", "-1");
            }

            appendParam(sb, useCsv, "v2", String.valueOf(statusEntity.getPower()));

        } else {
            if (inverter.isUploadV1()) {
                appendParam(sb, useCsv, "v1", String.format(Locale.US, "%.0f", statusEntity.getLiveDayEnergy() * 1000));
            } else if (useCsv) {
                appendParam(sb, useCsv, "v1", "-1");
            }
            appendParam(sb, useCsv, "v2", String.valueOf(statusEntity.getLivePower()));
            // CSV rows get -1 for v3 and v4 so that v5 and later land in their columns; query mode
            // leaves both out.
            if (useCsv) {
                appendParam(sb, useCsv, "v3", "-1");
                appendParam(sb, useCsv, "v4", "-1");
            }

            // V5 is only sent for a positive inverter temperature
            if (inverter.isV5InverterTemp() && statusEntity.getLiveDeviceTemperature() > 0) {
                appendParam(sb, useCsv, "v5", String.format(Locale.US, "%.1f", statusEntity.getLiveDeviceTemperature()));
            } else {
                if (useCsv) {
                    // -1000 holds the v5 column in CSV when there is no temperature to send.
                    appendParam(sb, useCsv, "v5", "-1000");
                }
            }

            // v6 is always tried for live entries, and v7 through v12 only when the application
            // enables donation fields for this inverter. For example, a live CSV row with v1 on,
            // no temperature and v6 unmapped ends "...,-1,-1,-1000,".
            appendMappedValue(inverter, statusEntity, 6, sb, useCsv);

            if (application.isDonationFieldsEnabled(inverter)) {
                for (int i = 7; i <= 12; i++) {
                    appendMappedValue(inverter, statusEntity, i, sb, useCsv);
                }
            }
        }
        return sb.toString();
    }

    private static void appendMappedValue(InverterEntity inverter, StatusEntity statusEntity, int valueIndex, StringBuilder sb, boolean useCsv) {
        // An unset mapping reads as "NONE", which matches no branch and leaves val null.
        String mapping = inverter.getVMapping(valueIndex, "NONE");
        String val = null;
        // Each DC value is sent only when its string's voltage is above 0, so readings from an
        // idle string are skipped.
        if (mapping.equals("DC_PWR_1")) {
            if (statusEntity.getLiveUdc0() > 0)
                val = String.valueOf(statusEntity.getLivePdc0());
        } else if (mapping.equals("DC_PWR_2")) {
            if (statusEntity.getLiveUdc1() > 0)
                val = String.valueOf(statusEntity.getLivePdc1());
        } else if (mapping.equals("TOTAL_DC_PWR")) {
            // Totals need at least one string with voltage above 0 and then add both, so 1200 and
            // 0 sum to 1200.
            if ((statusEntity.getLiveUdc0() > 0) || (statusEntity.getLiveUdc1() > 0))
                val = String.valueOf(statusEntity.getLivePdc0() + statusEntity.getLivePdc1());
        } else if (mapping.equals("DC_VLT_1")) {
            if (statusEntity.getLiveUdc0() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveUdc0());
        } else if (mapping.equals("DC_VLT_2")) {
            if (statusEntity.getLiveUdc1() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveUdc1());
        } else if (mapping.equals("DC_VLT_MAX")) {
            // Takes the larger voltage; for example, 350.5 and 0 give "350.50".
            if ((statusEntity.getLiveUdc0() > 0) || (statusEntity.getLiveUdc1() > 0))
                val = String.format(Locale.US, "%.2f", Math.max(statusEntity.getLiveUdc0(), statusEntity.getLiveUdc1()));
        } else if (mapping.equals("DC_AMP_1")) {
            // Current is gated on the voltage of the same string, not on the current itself.
            if (statusEntity.getLiveUdc0() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIdc0());
        } else if (mapping.equals("DC_AMP_2")) {
            if (statusEntity.getLiveUdc1() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIdc1());
        } else if (mapping.equals("TOTAL_DC_AMP")) {
            if ((statusEntity.getLiveUdc0() > 0) || (statusEntity.getLiveUdc1() > 0))
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIdc0() + statusEntity.getLiveIdc1());
        } else if (mapping.equals("INV_TEMP")) {
            if (statusEntity.getLiveDeviceTemperature() > 0)
                val = String.format(Locale.US, "%.1f", statusEntity.getLiveDeviceTemperature());

        } else if (mapping.equals("AC_PWR_1")) {
            // AC values follow the same rule per phase: each is sent only when that phase's
            // voltage is above 0.
            if (statusEntity.getLiveUac0() > 0)
                val = String.valueOf(statusEntity.getLivePac0());
        } else if (mapping.equals("AC_PWR_2")) {
            if (statusEntity.getLiveUac1() > 0)
                val = String.valueOf(statusEntity.getLivePac1());
        } else if (mapping.equals("AC_PWR_3")) {
            if (statusEntity.getLiveUac2() > 0)
                val = String.valueOf(statusEntity.getLivePac2());
        } else if (mapping.equals("AC_VLT_1")) {
            if (statusEntity.getLiveUac0() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveUac0());
        } else if (mapping.equals("AC_VLT_2")) {
            if (statusEntity.getLiveUac1() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveUac1());
        } else if (mapping.equals("AC_VLT_3")) {
            if (statusEntity.getLiveUac2() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveUac2());
        } else if (mapping.equals("AC_VLT_MAX")) {
            // Sent if any of the three phases has voltage, using the highest of the three.
            if ((statusEntity.getLiveUac0() > 0) || (statusEntity.getLiveUac1() > 0) || (statusEntity.getLiveUac2() > 0))
                val = String.format(Locale.US, "%.2f", Math.max(statusEntity.getLiveUac0(), Math.max(statusEntity.getLiveUac1(), statusEntity.getLiveUac2())));
        } else if (mapping.equals("AC_AMP_1")) {
            if (statusEntity.getLiveUac0() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIac0());
        } else if (mapping.equals("AC_AMP_2")) {
            if (statusEntity.getLiveUac1() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIac1());
        } else if (mapping.equals("AC_AMP_3")) {
            if (statusEntity.getLiveUac2() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIac2());
        } else if (mapping.equals("TOTAL_AC_AMP")) {
            // Sums all three phase currents once any phase has voltage, so idle phases add their
            // stored values as well.
            if ((statusEntity.getLiveUac0() > 0) || (statusEntity.getLiveUac1() > 0) || (statusEntity.getLiveUac2() > 0))
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveIac0() + statusEntity.getLiveIac1() + statusEntity.getLiveIac2());
        } else if (mapping.equals("GRID_FREQ")) {
            // Frequency is sent only when it is above 0.
            if (statusEntity.getLiveGridFreq() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveGridFreq());
        } else if (mapping.equals("BATT_CHRG")
                && statusEntity.getInverter().getDeviceClass() == InverterData.DeviceClass.BatteryInverter) {
            // Battery mappings match only on a BatteryInverter device; on other devices they fall
            // through and send nothing. A charge state of 0 is still sent, whereas the other
            // values must be above 0.
            if (statusEntity.getLiveBatChaStt() >= 0)
                val = String.format(Locale.US, "%d", statusEntity.getLiveBatChaStt());
        } else if (mapping.equals("BATT_TEMP")
                && statusEntity.getInverter().getDeviceClass() == InverterData.DeviceClass.BatteryInverter) {
            // The raw value is divided by 10, so 253 becomes "25.3".
            if (statusEntity.getLiveBatTmpVal() > 0)
                val = String.format(Locale.US, "%.1f", (float) (statusEntity.getLiveBatTmpVal() / 10.0));
        } else if (mapping.equals("BATT_VLT")
                && statusEntity.getInverter().getDeviceClass() == InverterData.DeviceClass.BatteryInverter) {
            if (statusEntity.getLiveBatVol() > 0)
                val = String.format(Locale.US, "%.2f", statusEntity.getLiveBatVol());
        } else if (mapping.equals("BATT_AMP")
                && statusEntity.getInverter().getDeviceClass() == InverterData.DeviceClass.BatteryInverter) {
            // Battery current is sent only when above 0, so zero or negative readings are left
            // out.
            if (statusEntity.getLiveBatAmp() > 0)
                val = String.format(Locale.US, "%.3f", statusEntity.getLiveBatAmp());
        }

        // In query mode a missing value leaves the parameter out. In CSV an empty field keeps the
        // column, so a missing v6 before v7 = 42 gives ",,42".
        if (val != null) {
            appendParam(sb, useCsv, "v" + String.valueOf(valueIndex), val);
        } else if (useCsv) {
            appendParam(sb, useCsv, "v" + String.valueOf(valueIndex), "");
        }
    }
}
