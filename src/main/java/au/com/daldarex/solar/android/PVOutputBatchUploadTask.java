/*
 * Uploads a range of past days of inverter status readings to the remote status API in batches, as
 * a background task with an optional progress dialog. A static entry point (the days dialog or
 * startUpload) builds the task, and the constructor starts BatchUploadService. persistInBackground
 * then registers dataUpdateReceiver2 and queues connectionCallback on InverterConnection. It
 * fetches the statuses already uploaded for each day and blocks on dataLock until the receiver
 * hands over the day archive. batchUploadStatuses filters and merges those readings and posts them
 * in groups. onTaskFinished reports the count, stops the service and releases the data wake lock.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.PVOutputBatchUploadWidget;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;
import au.com.daldarex.solar.pro.BatchUploadService;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PVOutputBatchUploadTask extends PersistSystemTask {

    private final Context context4;
    private final OSApplication app;
    private InverterEntity inverter;
    /**
     * Days before today to cover; the range is inclusive, so getTotalDays is days + 1. Callers
     * pass the chosen count minus one, e.g. a count of 3 gives days = 2: today and the two
     * previous days.
     */
    private final int days;
    private final boolean automatic;
    private final Intent serviceIntent;
    /**
     * Guards the four inverterData* fields, which the broadcast receiver writes and
     * waitForInverterData waits on from the background thread.
     */
    private final Object dataLock = new Object();
    /**
     * These formats build the "date time" keys used to look up previously uploaded statuses, so a
     * lookup only hits when the fetched values use the same text layout.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Set by getExistingStatuses, uploadBatch or a failed connection, and checked after each stage
     * so later stages are skipped.
     */
    private boolean failed = false;
    /**
     * Becomes true once inverter data arrives, which switches the progress dialog from
     * indeterminate to a day counter.
     */
    private boolean dataReceived2 = false;
    private Activity activity2;
    private int progress2 = 0;
    /**
     * Captured when existing statuses are fetched, and passed to applyStatusValues for every
     * status that was already uploaded.
     */
    private Date uploadStartTime;
    private int statusesAdded = 0;
    private boolean inverterDataReceived = false;
    private boolean inverterDataSuccess = false;
    private InverterHistory inverterData = null;
    private boolean donationMode = false;
    private Intent inverterDataIntent;

    /**
     * Queued action that asks the connection for day archive data of this task's inverter only.
     * Its execute does nothing; the result is picked up by dataUpdateReceiver2, which matches
     * broadcasts by this action's id.
     */
    private final InverterConnection.InverterAction connectionCallback = new InverterConnection.InverterAction() {

        @Override
        protected GregorianCalendar getDayArchiveStart(InverterEntity inverterEntity) {
            // Starts at midnight, days before today, e.g. days = 2 on the 10th gives midnight on
            // the 8th.
            GregorianCalendar date = new GregorianCalendar();
            date.set(GregorianCalendar.HOUR_OF_DAY, 0);
            date.set(GregorianCalendar.MINUTE, 0);
            date.set(GregorianCalendar.SECOND, 0);
            date.set(GregorianCalendar.MILLISECOND, 0);
            date.add(GregorianCalendar.DAY_OF_YEAR, (days * -1));

            return date;
        }

        @Override
        protected GregorianCalendar getDayArchiveEnd(InverterEntity inverterEntity) {
            // Ends at midnight tomorrow, so readings from all of today fall inside the range.
            GregorianCalendar date = new GregorianCalendar();
            date.set(GregorianCalendar.HOUR_OF_DAY, 0);
            date.set(GregorianCalendar.MINUTE, 0);
            date.set(GregorianCalendar.SECOND, 0);
            date.set(GregorianCalendar.MILLISECOND, 0);
            date.add(GregorianCalendar.DAY_OF_YEAR, 1);
            return date;
        }

        @Override
        public synchronized GregorianCalendar getScheduledTime() {
            return null;
        }

        @Override
        public Collection<InverterEntity> getInverters() {
            // Empty when there is no inverter, so the connection has nothing to query.
            return inverter == null ? new ArrayList<InverterEntity>() : Arrays.asList(inverter);
        }

        @Override
        public Collection<InverterData.DataFlag> getDataTypes() {
            return Arrays.asList(InverterData.DataFlag.DayArchiveData);
        }

        @Override
        public Collection<ActionSource> getSources() {
            return Arrays.asList(ActionSource.Inverter, ActionSource.Local);
        }

        @Override
        protected boolean reportsConnectionTraces() {
            return true;
        }

        @Override
        protected boolean needsWakeLock() {
            return true;
        }

        @Override
        public void execute() {
            // no-op
        }
    };

    private final BroadcastReceiver dataUpdateReceiver2 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other actions carry other ids and are ignored; -1 is the value used
            // when the id extra is absent.
            final int action = intent.getIntExtra("inverter_data_updated_id", -1);
            if (intent.getAction().equals("inverter_data_updated") && action == connectionCallback.getId()) {
                synchronized (dataLock) {
                    // The intent is kept so onTaskFinished can release the data wake lock tied to
                    // it.
                    inverterDataIntent = intent;
                    inverterData = (InverterHistory) intent.getSerializableExtra("inverter_data");
                    inverterDataSuccess = intent.getBooleanExtra("inverter_data_success", false);
                    inverterDataReceived = true;
                    // Wakes waitForInverterData, which rechecks inverterDataReceived under the
                    // same lock.
                    dataLock.notifyAll();
                }
                // Unregisters after the first matching broadcast, so later updates cannot replace
                // the data while it is being uploaded.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            }
        }
    };

    /**
     * The service is started here, before execute, and stopped in onTaskFinished; callers must run
     * the task or the service keeps running.
     */
    private PVOutputBatchUploadTask(Context context, Activity activity, InverterEntity inverter, int days,
            boolean progressBar, boolean automatic) {
        super(context, null, progressBar);
        this.activity2 = activity;
        context4 = context;
        app = (OSApplication) context.getApplicationContext();
        this.inverter = inverter;
        this.days = days;
        this.automatic = automatic;

        this.serviceIntent = new Intent(context, BatchUploadService.class);
        // From Android 8.0, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        refreshDialog();
    }

    /**
     * Returns an inclusive day count capped at 60 in donation mode and 14 otherwise. After a
     * previous batch upload it counts from that date to today inclusive. For example, a last
     * upload three days ago gives 4 and min(14, 4) = 4; the result is at least 1 even if the
     * stored date is later than today.
     */
    private static int computeDaysToUpload(Context context, InverterEntity inverter) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean donationMode = isDonationMode(settings, inverter);
        int maxDays = donationMode ? 60 : 14;
        if (inverter.getLastBatchUpload() != null) {
            int datesToDownload = org.joda.time.Days.daysBetween(new org.joda.time.LocalDate(inverter.getLastBatchUpload().getTime()),
                    new org.joda.time.LocalDate(new Date())).getDays() + 1;
            maxDays = Math.min(maxDays, datesToDownload);
            maxDays = Math.max(maxDays, 1);
        }
        return maxDays;
    }

    /**
     * Reloads the inverter from the database so its last upload date and donation setting are
     * current, then asks for a day count and starts the task if the count is valid.
     */
    public static void showDaysToUploadDialog(final Activity activity, InverterEntity inverterEntity,
            final boolean automatic) {
        DatabaseHelper databaseHelper = null;
        InverterEntity inverterEntity1 = null;
        try {
            databaseHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
            final Dao<InverterEntity, Integer> inverterDAO = databaseHelper.getInverterEntityDao();
            inverterEntity1 = inverterDAO.queryForSameId(inverterEntity);
        } catch (Exception e) {
            // Any database failure is rethrown unchecked, so the dialog is never shown with a
            // stale inverter.
            throw new com.workplacesystems.utilsj.UtilsjException(e);
        } finally {
            if (databaseHelper != null) {
                // Pairs with getHelper above; it runs only when the helper was obtained.
                OpenHelperManager.releaseHelper();
            }
        }

        final InverterEntity inverter = inverterEntity1;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        final boolean isDonationMode = isDonationMode(settings, inverter);
        final int maxDays = isDonationMode ? 60 : 14;
        int daysToDownload = computeDaysToUpload(activity, inverter);

        final AlertDialog.Builder alert = new AlertDialog.Builder(
                activity);

        alert.setTitle(R.string.system_days_to_upload);
        alert.setMessage(String.format(activity.getResources().getString(R.string.system_days_to_upload_summary),
                maxDays));

        // Number of days to upload
        final EditText input = new EditText(activity);
        input.setText(String.valueOf(daysToDownload));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        // convert 20dp to pixels
        final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        alert.setView(input, (int) padding, 0, (int) padding, 0);

        // Set up the buttons
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard opened for the number field before the dialog closes.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.dismiss();

                boolean continueInst = false;
                try {
                    // The entered count becomes days by subtracting one. With maxDays 14, entries
                    // 1 to 14 are accepted and 0 or 15 are rejected. Non-numeric text throws and
                    // falls through to the error toast.
                    final int dayCount = Integer.parseInt(input.getText().toString()) - 1;
                    if (dayCount >= 0 && dayCount < maxDays) {
                        continueInst = true;
                        // Only one ProgressAsyncTask runs at a time. If one is running, a valid
                        // count starts nothing and shows no error.
                        if (ProgressAsyncTask.getCurrent() == null) {
                            new PVOutputBatchUploadTask(activity, activity, inverter, dayCount, true, automatic)
                                    .execute();
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // Ignore exception
                }
                if (!continueInst) {
                    final String errorMessage = String.format(activity.getResources().getString(R.string.system_days_error),
                            maxDays);
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Non-interactive start with no dialog, no progress bar and no settings persistence. It uses
     * the computed count and does nothing while another task is running.
     */
    public static void startUpload(Context context, InverterEntity inverterEntity) {
        if (getCurrent() == null) {
            final int daysToUpload = computeDaysToUpload(context, inverterEntity) - 1;
            new PVOutputBatchUploadTask(context, null, inverterEntity, daysToUpload, false, false).execute();
        }
    }

    @Override
    protected String getTaskName() {
        return "PVOutputBatchUploadTask";
    }

    @Override
    protected InverterEntity getInverterFromIntent() {
        return inverter;
    }

    /**
     * Replaces the held inverter with the copy the superclass persisted, so later API calls use
     * its stored state.
     */
    @Override
    protected void onEntityPersisted(InverterEntity inverter) {
        this.inverter = inverter;
    }

    public boolean isCurrentInverter(InverterEntity entity) {
        return entity != null && entity.equals(inverter);
    }

    public boolean isDataReceived() {
        return dataReceived2;
    }

    public int getProgress() {
        return progress2;
    }

    /**
     * Number of days in the inclusive range; it is also the progress dialog maximum and the final
     * progress value.
     */
    public int getTotalDays() {
        return days + 1;
    }

    /**
     * Lets a recreated activity take over the dialog and UI-thread updates of a running task.
     */
    public void attachActivity(Activity activity) {
        this.activity2 = activity;
        super.attachContext(activity);
    }

    /**
     * refreshDialog is called from the background thread, so the dialog is configured on the UI
     * thread whenever an activity is attached.
     */
    @Override
    protected void onCreateDialog(final ProgressDialog dialog) {
        if (activity2 == null) {
            configureProgressDialog(dialog);
        } else {
            activity2.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    configureProgressDialog(dialog);
                }
            });
        }
    }

    private void configureProgressDialog(final ProgressDialog dialog) {
        // Before data arrives there is no meaningful day count, so the bar is indeterminate and
        // shows no numbers.
        if (!dataReceived2) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(true);
            dialog.setProgressNumberFormat(null);
            dialog.setProgressPercentFormat(null);
        } else {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(false);
            // Shows current/total days and a whole-number percentage, e.g. 3/15 and 20%.
            dialog.setProgressNumberFormat("%1d/%2d");
            final NumberFormat percentageFormat = NumberFormat.getPercentInstance();
            percentageFormat.setMaximumFractionDigits(0);
            dialog.setProgressPercentFormat(percentageFormat);
            dialog.setMax(getTotalDays());
        }

        // The hide button detaches the dialog while the upload continues; automatic runs do not
        // offer it.
        if (context4 != null && !automatic) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context4.getString(R.string.hide),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            detachDialog();
                        }
                    });
        }
    }

    /**
     * With the master key the global preference decides donation mode; otherwise the inverter's
     * own flag does. Donation mode raises both the day cap and the batch size.
     */
    private static boolean isDonationMode(SharedPreferences settings, InverterEntity inverter) {
        return inverter.isUseMasterKey() ? settings.getBoolean("pvoutput.donation_mode", false) : inverter
                .isDonationMode();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Refreshes widgets and the service notification so they show the task as running.
        updateWidgetAndService();
    }

    private void updateWidgetAndService() {
        PVOutputBatchUploadWidget.updateWidgetsForEntity(context4, inverter);
        BatchUploadService.refresh(context4);
    }

    /**
     * Runs on the background thread: fetch existing statuses, wait for inverter data, upload, then
     * record the upload time. It returns false on any failure.
     */
    @Override
    protected Boolean persistInBackground(String... params) {
        // Automatic runs first persist the system settings and stop if that fails.
        if (automatic && !persistSettings()) {
            return false;
        } else {
            Log.i("PVOutputBatchUploadTask", "Starting batch upload");
            donationMode = isDonationMode(PreferenceManager.getDefaultSharedPreferences(context4), inverter);

            // Registered before the action is queued, so a broadcast sent quickly after queuing is
            // not missed.
            LocalBroadcastManager.getInstance(app).registerReceiver(dataUpdateReceiver2,
                    new IntentFilter("inverter_data_updated"));

            // Get some inverter data
            Log.i("PVOutputBatchUploadTask", "Starting inverter connection");
            InverterConnection.getInstance().queueAction(connectionCallback);

            // Get the previously uploaded statuses
            Log.i("PVOutputBatchUploadTask", "getExistingStatuses");
            // Fetched while the inverter connection works in parallel; the wait for inverter data
            // follows.
            final Map<String, String[]> previousStatuses = getExistingStatuses();
            Log.i("PVOutputBatchUploadTask", "waitForInverterData");
            waitForInverterData();
            Log.i("PVOutputBatchUploadTask", "waitForInverterData complete");
            // This failure comes from getExistingStatuses, whose map is null in that case. It is
            // checked only after the wait, so the task still blocks until inverter data arrives.
            if (failed) {
                return false;
            }

            // From here on the dialog shows day progress against getTotalDays.
            dataReceived2 = true;
            refreshDialog();
            PVOutputBatchUploadWidget.updateWidgetsForEntity(context4, inverter);

            if (!inverterDataSuccess) {
                failed = true;
                setErrorResource(R.string.connection_error);
                Log.i("PVOutputBatchUploadTask", "waitForInverterData connection_error");
            } else {
                Log.i("PVOutputBatchUploadTask", "batchUploadStatuses");
                batchUploadStatuses(previousStatuses);
            }

            // Progress is set to full whether the upload succeeded or failed.
            progress2 = getTotalDays();
            publishProgress(progress2);
            updateWidgetAndService();

            if (failed) {
                return false;
            } else {
                DatabaseHelper databaseHelper = null;
                try {
                    databaseHelper = OpenHelperManager.getHelper(context4, DatabaseHelper.class);
                    final Dao<InverterEntity, Integer> inverterDAO = databaseHelper.getInverterEntityDao();
                    // Reloads the inverter before setting the upload time, so the update does not
                    // overwrite fields changed elsewhere. The new date shortens the next
                    // computeDaysToUpload.
                    inverter = inverterDAO.queryForSameId(inverter);
                    inverter.setLastBatchUpload(new Date());
                    inverterDAO.update(inverter);
                } catch (Exception e) {
                    throw new com.workplacesystems.utilsj.UtilsjException(e);
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                return true;
            }
        }
    }

    /**
     * Called from onPostExecute with the background result as firstTask, so the count toast
     * appears only after a successful run.
     */
    @Override
    protected void onTaskFinished(Boolean firstTask) {
        try {
            if (firstTask) {
                if (statusesAdded > 1) {
                    Toast.makeText(
                            app,
                            String.format(context4.getResources().getString(R.string.pvo_preferences_statuses_added),
                                    statusesAdded), Toast.LENGTH_SHORT).show();
                } else if (statusesAdded == 1) {
                    Toast.makeText(app, R.string.pvo_preferences_status_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(app, R.string.pvo_preferences_no_statuses_added, Toast.LENGTH_SHORT).show();
                }
            }
            super.onTaskFinished(firstTask);
        } finally {
            // The nested finally blocks make sure the service is stopped and the wake lock
            // released even if the toast, the superclass or the widget update throws.
            try {
                updateWidgetAndService();
            } finally {
                context4.stopService(serviceIntent);

                InverterConnection.releaseDataWakeLock(inverterDataIntent);
            }
        }
        Log.i("PVOutputBatchUploadTask", "Completed batch upload");
    }

    /**
     * Loops on the flag so wakeups that come before the broadcast go back to waiting. Interrupts
     * are ignored and there is no timeout, so it returns only once a matching broadcast arrives.
     */
    private void waitForInverterData() {
        synchronized (dataLock) {
            while (!inverterDataReceived) {
                try {
                    dataLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Queries one day at a time, from days before now up to today: days + 1 calls, e.g. days = 2
     * queries today-2, today-1 and today. A 400 response is treated as no data for that day. Each
     * value is split on commas and keyed by its first two fields, so a later duplicate key
     * overwrites an earlier one.
     */
    private Map<String, String[]> getExistingStatuses() {
        uploadStartTime = new Date();
        final Map<String, String[]> statuses = new HashMap<String, String[]>();
        final GregorianCalendar endDate = new GregorianCalendar();
        final GregorianCalendar startDate = (GregorianCalendar) endDate.clone();

        // Get the previously uploaded statuses
        startDate.add(GregorianCalendar.DAY_OF_YEAR, days * -1);
        while (!startDate.after(endDate)) {
            final PvoOutputApi.ApiResult result = PvoOutputApi.getDailyStatus(context4, inverter, startDate);
            if (result.statusCode != 400) {
                failed = result.failed;
                if (failed) {
                    setMessage(result.errorMessage);
                    return null;
                }
                if (result.values != null) {
                    for (final String value : result.values) {
                        final String[] status = value.split(",");
                        final String dateTime = status[0] + " " + status[1];
                        statuses.put(dateTime, status);
                    }
                }
            }
            startDate.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
        return statuses;
    }

    /**
     * Walks the archived statuses in the order getStatusEntries returns them. It builds
     * semicolon-separated status queries and sends a batch each time the entry limit is reached,
     * then sends the remainder.
     */
    private void batchUploadStatuses(Map<String, String[]> statuses) {
        StringBuilder batch = new StringBuilder();
        Set<String> datesGenerated = new HashSet<String>();
        String nextStatus = null;
        int batchEntries = 0;
        for (Map.Entry<Date, StatusEntity> statusEntry : inverterData.getStatusEntries()) {
            // Skip times that don't conform to the status interval
            final Date statusDate = statusEntry.getKey();
            StatusEntity status = statusEntry.getValue();
            final GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(statusDate);
            // Keeps only readings on the status interval grid, e.g. interval 5 keeps minute 10 and
            // skips minute 12 (12 % 5 = 2).
            if (cal.get(GregorianCalendar.MINUTE) % inverter.getStatusInterval() != 0) {
                continue;
            }

            final String date = dateFormat.format(statusDate);
            final String dateTime = date + " " + timeFormat.format(statusDate);
            // Progress counts distinct dates seen, so it rises once per new day rather than once
            // per reading.
            if (!datesGenerated.contains(date)) {
                Log.i("PVOutputBatchUploadTask", "batchUploadStatuses - " + date);
                datesGenerated.add(date);
                progress2 = datesGenerated.size();
                publishProgress(progress2);
                updateWidgetAndService();
            }

            final double dayEnergy;
            if (status.isDataSource(DataSource.Live)) {
                dayEnergy = status.getLiveDayEnergy() * 1000;
            } else {
                dayEnergy = status.getDayEnergy() * 1000;
            }
            // Adjust status data for previously uploaded statuses
            final String[] uploadedStatus = statuses.get(dateTime);
            if (uploadedStatus != null) {
                // Cloned so that merging values already uploaded does not change the entry held in
                // inverterData.
                status = (StatusEntity) status.clone();
                PvoOutputApi.applyStatusValues(inverter, status, uploadStartTime, uploadedStatus);
            }
            // Build a status query from the adjusted data
            final String statusQuery = PvoOutputApi.buildStatusQuery(app, inverter, status, true);

            // Skips night readings, readings already uploaded with no change, and readings with no
            // day energy. Because && binds tighter than ||, the middle test applies only to
            // readings already uploaded.
            if (!InverterConnection.getInstance().isDaytime(cal, inverter) || uploadedStatus != null
                    && !PvoOutputApi.hasStatusChanged(inverter, status) || dayEnergy <= 0) {
                // A zero-energy reading is held back and sent just before the next reading with
                // energy, so only the last zero reading before production starts is uploaded. Any
                // other skip discards it.
                if (dayEnergy <= 0) {
                    // Keep the status so it is sent before the next one that has energy
                    nextStatus = statusQuery;
                } else {
                    nextStatus = null;
                }
                continue;
            }

            // The held zero reading counts toward the batch limit like any other entry and can
            // trigger an upload on its own.
            if (nextStatus != null) {
                if (batch.length() > 0) {
                    batch.append(";");
                }
                batchEntries++;
                statusesAdded++;
                batch = batch.append(nextStatus);
                // Limit of 30 entries per batch, or 100 in donation mode; e.g. outside donation
                // mode the 30th entry sends the batch and starts an empty one.
                if (!donationMode && batchEntries >= 30 || donationMode && batchEntries >= 100) {
                    uploadBatch(batch.toString());
                    if (failed) {
                        return;
                    }
                    batch = new StringBuilder();
                    batchEntries = 0;
                }
                nextStatus = null;
            }
            if (batch.length() > 0) {
                batch.append(";");
            }
            batchEntries++;
            statusesAdded++;
            batch = batch.append(statusQuery);
            if (!donationMode && batchEntries >= 30 || donationMode && batchEntries >= 100) {
                uploadBatch(batch.toString());
                if (failed) {
                    return;
                }
                batch = new StringBuilder();
                batchEntries = 0;
            }
            nextStatus = null;
        }

        // Submit the batch
        if (batchEntries > 0) {
            uploadBatch(batch.toString());
        }
    }

    /**
     * Records a failure and its message; callers check failed and stop adding batches.
     */
    private void uploadBatch(String batch) {
        final PvoOutputApi.ApiResult result = PvoOutputApi.addBatchStatus(context4, inverter, batch);
        if (result.failed) {
            failed = true;
            setMessage(result.errorMessage);
        }
    }

    /**
     * Both AsyncTask hooks delegate to the persist flow, so the superclass does not supply its own
     * background step or completion step.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        return persistInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onTaskFinished((Boolean) result);
    }
}
