/*
 * Fetches a system record from the PVOutput API and hands its fields to a callback object, either
 * to store the account's donation flag in shared preferences or to refresh stored inverters.
 * applyToSystems or applyToEntity fetch a record, and applyRecord reads fixed positions of its
 * value list and calls the InverterUpdater hooks. The status field ends in recordResult, which
 * calls persist and keeps its outcome inside the updater. The async task runs storeDonationMode
 * off the UI thread and toasts whether the flag was saved. refreshSystems does the same for the
 * default key, then updates each inverter that has a system id, at most once per 12 hours.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DonationRetrieveTask extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;
    /**
     * Preference key for the flag; its timestamp is stored under the same key plus "_timestamp".
     */
    private final String prefKey;
    /**
     * When null, the account-level system info call is made instead of the per-system donations
     * call, and sysKey is not sent.
     */
    private final String sysId;
    private final String sysKey;

    @Override
    protected Boolean doInBackground(Void... p) {
        return saveDonation(p);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    public DonationRetrieveTask(Activity activity) {
        this.activity = activity;
        prefKey = "pvoutput.donation_mode";
        sysId = null;
        sysKey = null;
    }

    public DonationRetrieveTask(Activity activity, String prefKey, String sysId, String sysKey) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.sysId = sysId;
        this.sysKey = sysKey;
    }

    protected Boolean saveDonation(Void... params) {
        return storeDonationMode(activity, prefKey, sysId, sysKey);
    }

    /**
     * Runs on the UI thread after saveDonation; the value is true only when a status field was
     * read and the preference commit succeeded.
     */
    protected void showResult(Boolean donationRetrieved) {
        super.onPostExecute(donationRetrieved);
        Toast.makeText(activity, donationRetrieved ? R.string.donation_retrieved : R.string.donation_not_retrieved, Toast.LENGTH_SHORT).show();
    }

    /**
     * The result comes from the updater's saved flag, not from applyToSystems, so a record with
     * fewer than 18 values returns false and leaves the preferences untouched.
     */
    private static boolean storeDonationMode(final Context context, final String prefKey, final String sysId, final String sysKey) {
        InverterUpdater obj = new InverterUpdater() {
            @Override
            public boolean persist(Context context, boolean val, String ts) {
                // commit writes synchronously, which this background thread can afford; its return
                // value becomes the saved flag.
                return PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putBoolean(prefKey, val)
                        .putString(prefKey + "_timestamp", ts)
                        .commit();
            }
        };
        applyToSystems(context, sysId, sysKey, obj);
        return obj.getSaved();
    }

    private static boolean applyToSystems(final Context context, final String sysId, final String sysKey, InverterUpdater obj) {
        PvoOutputApi.ApiResult result = sysId == null ?
            PvoOutputApi.getSystemInfo(context) :
            PvoOutputApi.getSystemDonations(context, sysId, sysKey);
        return applyRecord(context, result, obj);
    }
    private static boolean applyToEntity(final Context context, final InverterEntity entity, InverterUpdater obj) {
        PvoOutputApi.ApiResult result = PvoOutputApi.getSystemInfoFor(context, entity);
        return applyRecord(context, result, obj);
    }
    /**
     * Returns true whenever no exception is thrown, including for a null or failed result, so
     * callers cannot tell an empty fetch from a good one. A non-numeric coordinate, interval or
     * status stops processing at that field and returns false, after the earlier hooks have
     * already run.
     */
    private static boolean applyRecord(final Context context, PvoOutputApi.ApiResult result, InverterUpdater obj) {
        try {
            if ((result != null) && !result.failed && (result.values != null)) {
                List<String> values = result.values;
                if (!values.isEmpty()) {
                    obj.onName(values.get(0));
                }
                if (values.size() >= 9) {
                    obj.onType(values.get(8));
                }
                // Both coordinates must be non-blank, so a record missing either one leaves the
                // location unchanged.
                if ((values.size() >= 15) && !values.get(13).trim().equals("") && !values.get(14).trim().equals("")) {
                    double lat = Double.parseDouble(values.get(13));
                    double lon = Double.parseDouble(values.get(14));
                    obj.onLocation(lat, lon);
                }
                if (values.size() >= 16) {
                    int interval = Integer.parseInt(values.get(15));
                    obj.onInterval(interval);
                }
                // Status sits at index 17: "1" or "2" records true and "0" records false. The
                // timestamp is the current date and time in the device's own formats, joined by a
                // space.
                if (result.values.size() >= 18) {
                    int status = Integer.parseInt(result.values.get(17));
                    java.text.DateFormat dateFmt = DateFormat.getDateFormat(context);
                    java.text.DateFormat timeFmt = DateFormat.getTimeFormat(context);
                    String dateTimeStr = dateFmt.format(new Date()) + ' ' + timeFmt.format(new Date());
                    obj.recordResult(context, status >= 1, dateTimeStr);
                }
            }
            return true;
        } catch (Exception e) { }
        return false;
    }
    /**
     * Hooks default to no-ops so each caller overrides only the fields it needs; saved starts
     * false and only recordResult changes it.
     */
    private static abstract class InverterUpdater {
        protected boolean persist(Context context, boolean val, String ts) { return false; }
        protected void onLocation(double lat, double lon) { }
        protected void onName(String name) { }
        protected void onType(String type) { }
        protected void onInterval(int interval) { }
        private void recordResult(Context context, boolean val, String ts) {
            saved = persist(context, val, ts);
        }
        private boolean getSaved() { return saved; }

        private boolean saved = false;
    }
    static void refreshSystems(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 makes the first call always run, because expiry becomes 12 hours after
        // the epoch, long before now. If the last run was 3 hours ago, expiry is 9 hours ahead and
        // nothing happens.
        final long lastRun = prefs.getLong("refresh_systems_last_run", 0);
        final GregorianCalendar now = new GregorianCalendar();
        final GregorianCalendar expiry = new GregorianCalendar();
        expiry.setTimeInMillis(lastRun);
        // refresh at most once every 12 hours
        expiry.add(Calendar.HOUR, 12);
        if (!expiry.after(now)) {
            // The run time is saved before the work starts, so a failure part way through still
            // waits 12 hours before the next attempt.
            prefs.edit().putLong("refresh_systems_last_run", now.getTimeInMillis()).apply();
            storeDonationMode(context, "pvoutput.donation_mode", null, null);
            DatabaseHelper database = null;
            try {
                database = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                Dao<InverterEntity, Integer> dao = database.getInverterEntityDao();
                for (InverterEntity i : dao.queryForAll()) {
                    final InverterEntity inverter = i;
                    // Inverters with a missing or blank system id are skipped without any request.
                    if ((inverter.getPvoSysId() != null) && !inverter.getPvoSysId().trim().equals("")) {
                        if (applyToEntity(context, inverter, new InverterUpdater() {
                            @Override
                            protected void onName(String name) {
                                inverter.setPvoName(name);
                            }
                            @Override
                            protected void onType(String type) {
                                inverter.setPvoType(type);
                            }
                            @Override
                            protected void onLocation(double lat, double lon) {
                                // with automatic location and no address configured, take the PVOutput location
                                if (inverter.isAutoLocation() && ((inverter.getAddress() == null) || inverter.getAddress().trim().equals(""))) {
                                    inverter.setLatitude(lat);
                                    inverter.setLongitude(lon);
                                }
                            }
                            @Override
                            protected void onInterval(int interval) {
                                inverter.setStatusInterval(interval);
                            }
                            // Donation mode is stored on the entity only when it has its own
                            // non-blank id and key and does not use the master key; otherwise its
                            // donation fields stay as they were.
                            @Override
                            public boolean persist(Context context, boolean val, String ts) {
                                if (!inverter.isUseMasterKey() && (inverter.getPvoSysKey() != null) && !inverter.getPvoSysKey().trim().equals("") &&
                                        (inverter.getPvoSysId() != null) && !inverter.getPvoSysId().trim().equals("")) {
                                    inverter.setDonationMode(val);
                                    inverter.setDonationModeTimestamp(ts);
                                    return true;
                                }
                                return false;
                            }
                        })) {
                            // Runs whenever applyRecord returned true, which includes a null or
                            // failed fetch, so the entity may be written back unchanged.
                            dao.update(inverter);
                        }
                    }
                }
            } catch (Exception ex) {
                new UtilsjException(ex);
            } finally {
                // The helper is released only if getHelper returned one, keeping acquire and
                // release paired.
                if (database != null) {
                    OpenHelperManager.releaseHelper();
                }
            }
        }
    }
}
