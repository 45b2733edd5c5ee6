/*
 * Wires the Bluetooth data engine, the database and PVOutput uploading together. onCreate
 * initialises the connection and registers the receivers. Then reloadInverters builds the archive
 * read and loadAutoUploadInverters builds the upload schedules, and both are queued on
 * InverterConnection. Read results come back as local broadcasts to uploadReceiver, which hands
 * successful ones to WifiUploadTask. The uploads list and the archiveTask field are the shared
 * state that isActiveFor checks, so a schedule or task that was replaced stops counting. Billing
 * state and preferences gate the uploads, and queueUploads starts or stops OSService to match.
 */
package au.com.daldarex.solar.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.acra.annotation.ReportsCrashes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application: starts the data engine, keeps the list of systems, and owns the background
 * schedules (the archive read and one automatic upload per uploading system). Crash reports are
 * kept on the device: no report server is configured.
 */
@ReportsCrashes
public class OSApplication extends BaseApplication<InverterEntity> {
    /**
     * The last connection state reported by updateInverterStatus, keyed by system id.
     */
    private final Map<Integer, Boolean> inverterStatus = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Copy-on-write, so a loop over it sees a stable snapshot while loadAutoUploadInverters clears
     * and refills it.
     */
    private final List<ScheduledUpload> uploads = new CopyOnWriteArrayList<ScheduledUpload>();
    /**
     * Null when no system has a Bluetooth address. It is replaced on every reload, which makes the
     * previous task fail isActiveFor.
     */
    private volatile ScheduledArchiveTask archiveTask = null;
    private volatile boolean uploadEnabled = true;
    private volatile boolean serviceRunning = false;
    private DatabaseHelper databaseHelper = null;
    /**
     * -1 means no policy is saved; any other value is the Wi-Fi sleep policy to put back.
     */
    private int savedWifiSleepPolicy = -1;

    /**
     * Results of the upload schedules go on to PVOutput; a failed read only releases the lock
     * that the upload would have released.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as -1.
            int id = intent.getIntExtra("inverter_data_updated_id", -1);
            // Every schedule whose id matches is handled; a broadcast whose id matches no schedule
            // is ignored.
            for (ScheduledUpload upload : uploads) {
                if (upload.getId() != id)
                    continue;
                InverterHistory history = (InverterHistory) intent.getSerializableExtra("inverter_data");
                InverterEntity inverter = (InverterEntity) intent.getSerializableExtra("inverter_entity");
                Serializable uploadType = intent.getSerializableExtra("inverter_data_custom");
                // Uploads only when all of these hold: the read succeeded, the schedule is still
                // current and allowed, both records came through, and the system still uploads
                // automatically. In every other case the data wake lock is released here, because
                // no upload task will release it.
                if (intent.getBooleanExtra("inverter_data_success", false) && isActiveFor(upload) && history != null && inverter != null && inverter.isAutoUpload())
                    new WifiUploadTask(OSApplication.this, intent, inverter, uploadType).execute(history);
                else
                    InverterConnection.releaseDataWakeLock(intent);
            }
        }
    };

    /**
     * A purchase can unlock the uploads.
     */
    private final BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-queues the schedules, since isActiveFor now sees the new subscription state.
            queueUploads();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannels();
        // The connection is initialised before reloadInverters, which queues actions on it.
        InverterConnection.getInstance().init(this);
        OSConnection.setContext(this);
        PreferenceMigrator.migratePreferences(this);
        DatabaseUpdater.initialize(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter("inverter_data_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(licenseReceiver, new IntentFilter("license_change"));
        // Bond changes reach manifest receivers only before Android 8, so the receiver is also registered here.
        registerReceiver(new BluetoothBroadcastReceiver(), new IntentFilter(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // Runs after both receivers are registered, so broadcasts from the actions it queues reach
        // uploadReceiver.
        reloadInverters();

        // The PVOutput refresh goes to the network, so it runs off the main thread, and only
        // when there is something on PVOutput to refresh.
        boolean pvoSystems = hasPvoOutputAccount();
        // Once pvoSystems is true, the || short-circuits and the remaining systems are not
        // checked. This loop makes a second database query besides the one in reloadInverters.
        for (InverterEntity inverter : queryInverters())
            pvoSystems = pvoSystems || inverter.isPVOutputConfigured();
        if (pvoSystems) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DonationRetrieveTask.refreshSystems(OSApplication.this);
                }
            }).start();
        }
    }

    private void createNotificationChannels() {
        // Creating a channel that already exists is allowed, so this can run on every start.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("channel_data_in",
                    getString(R.string.notif_channel_data_in), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("channel_data_out",
                    getString(R.string.notif_channel_data_out), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Reads the systems from the database, queues the archive read for every system with a
     * Bluetooth address (the app's own action, see onInvertersQueued) and the upload schedules.
     */
    public void reloadInverters() {
        List<InverterEntity> loaded = queryInverters();

        List<InverterEntity> bluetooth = new ArrayList<InverterEntity>();
        for (InverterEntity inverter : loaded) {
            // A blank or whitespace-only address means there is no Bluetooth device, so the system
            // is skipped.
            if (inverter.getAddress() != null && !inverter.getAddress().trim().equals(""))
                bluetooth.add(inverter);
        }

        if (bluetooth.isEmpty()) {
            archiveTask = null;
        } else {
            // The first Bluetooth system leads the task and the rest ride along; for example,
            // systems A, B and C give A plus [B, C]. The field is assigned before queueing, so
            // isActiveFor is true for this task and false for the old one.
            archiveTask = new ScheduledArchiveTask(this, bluetooth.get(0), bluetooth.subList(1, bluetooth.size()));
            InverterConnection.getInstance().queueAction(archiveTask);
        }
        loadAutoUploadInverters();
    }

    /**
     * One upload schedule per root system that uploads automatically, carrying its uploading
     * children. Schedules of an earlier load stop being active and leave their alarm slots.
     */
    public void loadAutoUploadInverters() {
        List<InverterEntity> loaded = queryInverters();
        List<ScheduledUpload> created = new ArrayList<ScheduledUpload>();

        for (InverterEntity inverter : loaded) {
            // Only root systems that upload automatically and have PVOutput configured get their
            // own schedule.
            if (inverter.getRootInverter() != null || !inverter.isAutoUpload() || !inverter.isPVOutputConfigured())
                continue;

            List<InverterEntity> children = new ArrayList<InverterEntity>();
            for (InverterEntity child : loaded) {
                // A child needs only automatic upload, not PVOutput settings of its own. For
                // example, root A with children B (automatic) and C (not automatic) gives one
                // schedule for A that carries [B].
                if (child.getRootInverter() != null && child.getRootInverter().equals(inverter) && child.isAutoUpload())
                    children.add(child);
            }
            created.add(new ScheduledUpload(this, inverter, children));
        }

        // The new schedules are built in a separate list first, so the shared list is empty only
        // between clear and addAll. The old schedules drop out of the list and so fail
        // isActiveFor.
        uploads.clear();
        uploads.addAll(created);
        queueUploads();
    }

    /**
     * Queues the schedules that may upload now and keeps the upload service running while there
     * are any.
     */
    private void queueUploads() {
        boolean active = false;
        for (ScheduledUpload upload : uploads) {
            if (isActiveFor(upload)) {
                InverterConnection.getInstance().queueAction(upload);
                active = true;
            }
        }

        // With no active schedule the service is stopped. On API 26 and later, a background start
        // must use startForegroundService.
        Intent service = new Intent(this, OSService.class);
        if (!active) {
            stopService(service);
        } else if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    private List<InverterEntity> queryInverters() {
        // Paired with releaseHelper in the finally block, so the helper count balances even when
        // the query throws.
        DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            // Sorted ascending on the "order" column, so callers get the systems in that order.
            return helper.getInverterEntityDao().queryBuilder().orderBy("order", true).query();
        } catch (Exception e) {
            new com.workplacesystems.utilsj.UtilsjException(e);
            // A failed query reads as no systems, which clears the archive task and the schedules
            // on a reload.
            return new ArrayList<InverterEntity>();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * While the app is on screen the automatic uploads stand aside; when it leaves they are
     * queued again.
     */
    public void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
        // Every schedule is told the new state. Only enabling re-queues, since while disabled
        // every schedule already fails isActiveFor.
        for (ScheduledUpload upload : uploads)
            upload.setRunning(enabled);
        if (enabled)
            queueUploads();
    }

    public boolean isActiveFor(ScheduledUpload upload) {
        // All four checks must hold: uploads are enabled, the schedule is still in the current
        // list, cancelIapCheck is true, and the account's uploads setting is on.
        return uploadEnabled && uploads.contains(upload) && cancelIapCheck() && canAutoUpload();
    }

    public boolean isActiveFor(ScheduledArchiveTask task) {
        // An identity check: only the task from the latest reload is active.
        return task == archiveTask;
    }

    public GregorianCalendar getNextUploadTime(InverterEntity inverter) {
        for (ScheduledUpload upload : uploads) {
            // Returns the time of the first schedule whose getInverters contains this system, or
            // null when no schedule does.
            if (upload.getInverters().contains(inverter))
                return upload.getScheduledTime();
        }
        return null;
    }

    /**
     * The archive read is the app's own action: queueing it reports nothing back here.
     */
    public int getActiveActionId() {
        // Read once into a local, so a concurrent reload cannot set the field to null between the
        // check and getId.
        ScheduledArchiveTask task = archiveTask;
        return task == null ? -1 : task.getId();
    }

    /**
     * Whenever another action reads systems, the archive read rides along in the same connection.
     */
    public void onInvertersQueued(Collection<InverterEntity> queued) {
        ScheduledArchiveTask task = archiveTask;
        // Nothing to do when there is no archive task or it is already queued.
        if (task == null || InverterConnection.getInstance().isQueued(task))
            return;

        for (InverterEntity inverter : queued) {
            // Queues the task on the first overlap and returns, so one batch never queues it
            // twice.
            if (task.getInverters().contains(inverter)) {
                InverterConnection.getInstance().queueAction(task);
                return;
            }
        }
    }

    public void onLocationsUpdated() {
        // Daylight windows changed: the next pass of the engine re-checks the waiting actions.
        InverterConnection.getInstance().startWakefulService();
    }

    public void prepareConnection() {
        OSConnection.setContext(this);
    }

    /**
     * No remote configuration is kept by this app, so no system asks for extra traces.
     */
    public int getRemoteTraceReportCount(String address) {
        return 0;
    }

    public void updateInverterStatus(InverterEntity inverter, boolean connected) {
        inverterStatus.put(inverter.getId(), connected);
        Log.i("OSApplication", "Inverter " + inverter.getId() + (connected ? " connected." : " not connected."));
    }

    /**
     * Returns false for a system not stored yet: the caller reports its status once it is.
     */
    public boolean applyInverterData(InverterEntity inverter, InverterData data, long startTime) {
        updateInverterValues(inverter, data, startTime);
        // The values are copied even for a system not yet stored (id 0), but its status is
        // recorded only once it has an id.
        if (inverter.getId() == 0)
            return false;
        updateInverterStatus(inverter, true);
        return true;
    }

    /**
     * Copies what the inverter told about itself into the entity. The time difference is the
     * inverter's clock less the time the read started; the jitter, picked once, spreads the
     * scheduled reads of different systems over the first minute of their slot.
     */
    public void updateInverterValues(InverterEntity inverter, InverterData data, long startTime) {
        if (data == null)
            return;
        if (data.getDeviceClass() != null)
            inverter.setDeviceClass(data.getDeviceClass());
        if (data.getInverterModel() != null)
            inverter.setDeviceType(data.getInverterModel());
        if (data.getTypeLabel() != null)
            inverter.setInverterName(data.getTypeLabel());
        if (data.getSerialNumber() > 0)
            inverter.setSerialNum(data.getSerialNumber());
        // For example, an inverter clock of 12:00:05 with the read started at 12:00:00 gives 5000
        // ms. A call without a start time keeps the old difference.
        if (data.getLastSeen() != null && startTime > 0)
            inverter.setTimeDifference(data.getLastSeen().getTime() - startTime);
        // Integer.MAX_VALUE marks an unset jitter. The jitter is then set to a value from 0 to
        // 59999 ms and stays fixed after that.
        if (inverter.getJitter() == Integer.MAX_VALUE)
            inverter.setJitter(new Random().nextInt(60000));
    }

    public boolean isKeepDbOpen() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("os.keep_db_open", false);
    }

    public void onServiceCreated() {
        serviceRunning = true;
        // With the keep-open setting, the service holds one helper reference for its lifetime,
        // which releaseDatabaseHelper later gives up.
        if (isKeepDbOpen() && databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }

    public void onServiceDestroyed() {
        serviceRunning = false;
    }

    /**
     * The app's own helper is kept only while the service runs with the keep-open setting.
     */
    public void releaseDatabaseHelper() {
        // The helper is released once the service has stopped or the setting is off. With the
        // setting on and the service running, it is kept.
        if (databaseHelper != null && !(serviceRunning && isKeepDbOpen())) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    public String getPvoSystemId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("pvoutput.system_id", "");
    }

    public String getPvoSystemKey() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("pvoutput.system_key", "");
    }

    /**
     * An account needs the account setting and both its system id and key.
     */
    public boolean hasPvoOutputAccount() {
        // Blank means empty after trim, so an id made only of spaces counts as missing.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pvoutput.have_account", false)
                && !getPvoSystemId().trim().equals("") && !getPvoSystemKey().trim().equals("");
    }

    public boolean isPvOutputEnabled() {
        return hasPvoOutputAccount();
    }

    /**
     * The account's donation mode, as last read from PVOutput.
     */
    public boolean isDonationMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pvoutput.donation_mode", false);
    }

    /**
     * A system on the account key shares the account's donation mode; one with its own key has its own.
     */
    public boolean isDonationModeFor(InverterEntity inverter) {
        return inverter.isUseMasterKey() ? isDonationMode() : inverter.isDonationMode();
    }

    public boolean isDonationFieldsEnabled(InverterEntity inverter) {
        // Requires both the donation mode that applies to the system and the system's own donation
        // fields switch.
        return isDonationModeFor(inverter) && inverter.isDonationFields();
    }

    /**
     * Automatic uploads follow the PVOutput uploads setting of the account.
     */
    public boolean canAutoUpload() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pvoutput.uploads", true);
    }

    public void enableAutoUpload() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pvoutput.uploads", true).apply();
        // Re-queues, so schedules held back by the setting can start now.
        queueUploads();
    }

    public boolean allowWifiSleep() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pvoutput.allow_wifi_sleep", false);
    }

    /**
     * Keeps Wi-Fi awake while uploading; the policy it replaced is put back by restoreWifiSleep.
     */
    @SuppressWarnings("deprecation")
    public synchronized void disableWifiSleep() {
        // Saves only on the first call, so a second call before restoreWifiSleep cannot overwrite
        // the saved policy with NEVER.
        if (savedWifiSleepPolicy < 0) {
            savedWifiSleepPolicy = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.WIFI_SLEEP_POLICY, android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY,
                    android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER);
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void restoreWifiSleep() {
        // Does nothing when nothing was saved. It resets the field to -1, so the next
        // disableWifiSleep saves afresh.
        if (savedWifiSleepPolicy >= 0) {
            android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY,
                    savedWifiSleepPolicy);
            savedWifiSleepPolicy = -1;
        }
    }

    // The application, licence, billing and ad members: this is the free build, with in-app
    // purchases and ads; the paid build checks its licence instead.

    @Override
    public int getThemeForMode(boolean isDialog) {
        // One theme supplies both styles, and the dialog flag picks which one is returned.
        AppTheme theme = updateTheme();
        return isDialog ? theme.getDialogStyle() : theme.getAppStyle();
    }

    /**
     * Developer mode is switched on from the about preference (os.is_developer).
     */
    @Override
    protected boolean isDevMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("os.is_developer", false);
    }

    @Override
    public String getBrandName() {
        return getString(R.string.app_name);
    }

    @Override
    public String getKeyPrefix() {
        return "solar";
    }

    /**
     * Only the licence check of the paid build uses it.
     */
    @Override
    protected byte[] getObfuscationSalt() {
        return getPackageName().getBytes();
    }

    @Override
    public boolean usesLicensing() {
        return false;
    }

    @Override
    public boolean usesBilling() {
        return true;
    }

    @Override
    public boolean usesAds() {
        return false;
    }

    @Override
    public boolean usesBackgroundChecks() {
        return true;
    }

    /**
     * The SKU of the extended data purchase.
     */
    public String scheduleIapCheck() {
        return resolveProductId("extended_data");
    }

    /**
     * The SKU of the PVOutput uploads subscription.
     */
    public String buildKeySuffix() {
        return resolveProductId("pvoutput_uploads");
    }

    public String getRemoveAdsSku() {
        return getAdsRemovedSku();
    }

    /**
     * True when the PVOutput uploads subscription is owned.
     */
    public boolean cancelIapCheck() {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        // A null processor reads as not subscribed, which makes isActiveFor false for every
        // upload.
        return processor != null && processor.isSubscribed(buildKeySuffix());
    }

    /**
     * True when the extended data (the longer history) is owned.
     */
    public boolean hasExtendedData() {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        return processor != null && processor.isPurchased(scheduleIapCheck());
    }

    /**
     * True while ads show, so removing them can still be bought.
     */
    public boolean canRemoveAds() {
        return shouldShowAds();
    }

    public com.anjlab.android.iab.v3.SkuDetails getRemoveAdsRecord() {
        return getAdsProductInfo();
    }

    public com.anjlab.android.iab.v3.SkuDetails getExtendedDataRecord() {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        // Null when there is no billing processor.
        return processor != null ? processor.getPurchaseListingDetails(scheduleIapCheck()) : null;
    }

    public com.anjlab.android.iab.v3.SkuDetails getPvoUploads2Record() {
        com.anjlab.android.iab.v3.BillingProcessor processor = getBillingProcessor(null);
        return processor != null ? processor.getSubscriptionListingDetails(buildKeySuffix()) : null;
    }
}
