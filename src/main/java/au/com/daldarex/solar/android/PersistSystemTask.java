/*
 * Saves the system settings held in default shared preferences onto an InverterEntity row on a
 * background thread, either updating the entity passed in the activity's launching intent or
 * creating a new one. When an inverter address is set, it queues a forced inverter read through
 * InverterConnection and blocks on dataLock until dataUpdateReceiver handles the matching
 * broadcast. Meanwhile it may fetch PVOutput system info, whose values are written back onto the
 * row afterwards. The receiver is registered before the read is queued and unregistered in the
 * same finally block that releases the database helper, and the finish path releases the wake lock
 * tied to the last data intent received.
 */
package au.com.daldarex.solar.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.PVOutputBatchUploadWidget;
import au.com.daldarex.solar.android.activities.SystemActivity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;
import au.com.daldarex.solar.InverterData.DataFlag;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The String parameters are passed on but never read by persistSettings; the Boolean result
 * becomes the success flag handed to onTaskFinished.
 */
public class PersistSystemTask extends ProgressAsyncTask<String, Integer, Boolean> {
    /**
     * dataLock and dataReceived form a handshake: the background thread waits on dataLock until
     * the receiver sets dataReceived to true and calls notifyAll.
     */
    private final Object dataLock = new Object();
    private boolean dataReceived = false;

    /**
     * Volatile so that a replacement made by setActivity on another thread is seen by the
     * background thread reading context and activity.
     */
    private volatile Context context;
    private volatile SystemActivity activity;
    /**
     * The row being saved, set in persistSettings and read by the listener's getInverters and by
     * onTaskFinished when refreshing widgets.
     */
    private InverterEntity inverterEntity;
    /**
     * Describes the read to queue: no scheduled time, forced, only the current entity, and three
     * data flags; execute is empty, and the result is picked up by dataUpdateReceiver through this
     * listener's id.
     */
    private final InverterConnection.InverterAction inverterDataListener = new InverterConnection.InverterAction() {

        @Override
        public GregorianCalendar getScheduledTime() {
            return null;
        }

        @Override
        public Collection<InverterEntity> getInverters() {
            // With no entity yet, an empty list is returned, so the queued action names no
            // inverter.
            return inverterEntity == null ? new ArrayList<InverterEntity>() : Arrays.asList(inverterEntity);
        }

        @Override
        public Collection<DataFlag> getDataTypes() {
            return Arrays.asList(DataFlag.EnergyProduction, DataFlag.SoftwareVersion, DataFlag.TypeLabel);
        }

        @Override
        protected boolean isForced() {
            return true;
        }

        @Override
        public void execute() {
        }
    };

    /**
     * Kept so onTaskFinished can release the wake lock tied to it; stays null if no matching
     * broadcast arrived.
     */
    private Intent lastDataIntent;

    private BroadcastReceiver dataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra("inverter_data_updated_id", -1);
            // Broadcasts for other queued actions carry different ids and are ignored, so only the
            // read queued by this task ends the wait.
            if(intent.getAction().equals("inverter_data_updated") && id == inverterDataListener.getId()) {
                lastDataIntent = intent;
                InverterHistory history = (InverterHistory)intent.getSerializableExtra("inverter_data");
                final InverterEntity entity = (InverterEntity)intent.getSerializableExtra("inverter_entity");
                long startTime = intent.getLongExtra("inverter_data_started_time", 0);

                DatabaseHelper databaseHelper = null;
                try {
                    // Read values are stored only on success; a failed read still reaches the
                    // finally block, so the waiting thread wakes either way.
                    if(intent.getBooleanExtra("inverter_data_success", false)) {
                        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
                        ((OSApplication)context.getApplicationContext()).updateInverterValues(entity, history.getLiveSource(), startTime);
                        // Stores the broadcast entity after the application has applied the live
                        // readings and start time to it.
                        inverterEntityDao.update(entity);

                        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // The inverter's type label fills the system name only when the stored
                        // name is empty or whitespace; for example "  " trims to "" and is
                        // replaced.
                        if(defaultSharedPreferences.getString("system.name", "").trim().equals("")) {
                            defaultSharedPreferences.edit().putString("system.name", history.getLiveSource().getTypeLabel()).apply();
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure is rethrown wrapped, but the finally block below still signals
                    // the waiter and releases the helper.
                    throw new UtilsjException(ex);
                }
                finally {
                    // Signalling in finally keeps the wait in persistSettings from blocking
                    // forever when the read failed or storing it threw.
                    synchronized (dataLock) {
                        dataReceived = true;
                        dataLock.notifyAll();
                    }
                    // The helper is acquired only in the success branch, so it is released only
                    // when it was obtained, keeping getHelper and releaseHelper paired.
                    if(databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }
    };

    @Override
    protected Boolean doInBackground(String... params) {
        // Runs on the worker thread; subclasses can replace persistInBackground and still get the
        // same result path.
        return persistInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onTaskFinished(result);
    }

    /**
     * The dialog flag is passed straight to the superclass along with the context.
     */
    protected PersistSystemTask(Context context, SystemActivity activity, boolean dialog) {
        super(context, dialog);
        this.context = context;
        this.activity = activity;
    }

    /**
     * Starts a new task only when getCurrent() returns null, so a call while one is already
     * current does nothing.
     */
    public static void start(Context context, SystemActivity activity) {
        if(getCurrent() == null) {
            new PersistSystemTask(context, activity, true).execute();
        }
    }

    @Override
    protected String getTaskName() {
        return PersistSystemTask.class.getSimpleName();
    }

    protected Boolean persistInBackground(String... params) {
        // Sets a default error resource first, so a plain false from persistSettings that sets no
        // other error reports this one.
        setErrorResource(R.string.enter_system_details);
        return persistSettings();
    }

    /**
     * Points both context and activity at the given activity and forwards it to attachContext, so
     * the later steps in onTaskFinished act on it.
     */
    public void setActivity(SystemActivity activity) {
        this.context = activity;
        this.activity = activity;
        super.attachContext(activity);
    }

    /**
     * The activity is finished and widgets refreshed only when a result of true arrives and an
     * activity is attached; the wake lock release sits in finally so it happens even if the
     * superclass call throws.
     */
    @Override
    protected void onTaskFinished(Boolean result) {
        try {
            super.onTaskFinished(result);
            if(activity != null && result) {
                activity.finish();
                PVOutputBatchUploadWidget.updateWidgetsForEntity(context, inverterEntity);
            }
        }
        finally {
            InverterConnection.releaseDataWakeLock(lastDataIntent);
        }
    }

    /**
     * Returns the entity extra from the activity's launching intent, or null when there are no
     * extras or no such key; null makes persistSettings create a new row. Needs a non-null
     * activity.
     */
    protected InverterEntity getInverterFromIntent() {
        final Bundle extras = activity.getIntent().getExtras();
        if(extras != null) {
            if (extras.containsKey("inverter_entity")) {
                return (InverterEntity) extras.get("inverter_entity");
            }
        }
        return null;
    }

    /**
     * Empty hook called with the saved entity just before persistSettings returns true.
     */
    protected void onEntityPersisted(InverterEntity entity) {

    }

    /**
     * Reads every setting first, validates coordinates, then updates or creates the row, queues
     * the inverter read, fetches PVOutput info, waits for the read, and applies the info; returns
     * true only when all of that completes.
     */
    protected boolean persistSettings() {
        Log.i(PersistSystemTask.class.getSimpleName(), "Starting entity persist");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String name = preferences.getString("system.name", null);
        final String inverterAddress = preferences.getString("inverter.address", null);
        // Stored passwords default to these values when the preference was never set.
        final String password = preferences.getString("inverter.password", "0000");
        final String installerPassword = preferences.getString("inverter.installer_password", "1111");
        final String description = preferences.getString("inverter.description", null);
        final boolean multi = preferences.getBoolean("inverter.multi", false);
        final boolean syncTime = preferences.getBoolean("inverter.sync_time", true);
        final boolean useInverterTime = preferences.getBoolean("inverter.time", true);
        final boolean useMasterKey = preferences.getBoolean("pvoutput.use_master_key", true);
        final String pvoutputApiKey = preferences.getString("pvoutput.inv_system_key", null);
        String pvoutputSysId = preferences.getString("pvoutput.inv_system_id", null);
        final boolean donationMode = preferences.getBoolean("pvoutput.inv_donation_mode", false);
        final String donationModeTimestamp = preferences.getString("pvoutput.inv_donation_mode_timestamp", null);
        final boolean pvoutputUploadEnabled = preferences.getBoolean("pvoutput.enabled", false);
        final boolean autoLocation = preferences.getBoolean("auto_location", true);
        // A blank system id is turned into null so later checks treat "", "  " and unset alike.
        if(pvoutputSysId != null && pvoutputSysId.trim().equals("")) {
            pvoutputSysId = null;
        }
        double latitude;
        double longitude;
        try {
            // A missing preference parses as "0", giving 0.0; an unparsable value such as "abc"
            // sets an error and returns false before any database work.
            latitude = Double.parseDouble(preferences.getString("latitude", "0"));
        }
        catch (NumberFormatException ex) {
            setErrorResource(R.string.system_latitude_invalid);
            return false;
        }
        try {
            longitude = Double.parseDouble(preferences.getString("longitude", "0"));
        }
        catch (NumberFormatException ex) {
            setErrorResource(R.string.system_longitude_invalid);
            return false;
        }
        final boolean v5InverterTemp = preferences.getBoolean("pvoutput.upload_inv_temp", false);
        final boolean uploadEnergy = preferences.getBoolean("pvoutput.upload_energy", true);
        final boolean donationFields = preferences.getBoolean("pvoutput.upload_donate_fields", false);
        final String v6Mapping = preferences.getString("pvoutput.upload_v6", "AC_VLT_1");
        final String v7Mapping = preferences.getString("pvoutput.upload_v7", "DC_PWR_1");
        final String v8Mapping = preferences.getString("pvoutput.upload_v8", "DC_VLT_1");
        final String v9Mapping = preferences.getString("pvoutput.upload_v9", "DC_PWR_2");
        final String v10Mapping = preferences.getString("pvoutput.upload_v10", "DC_VLT_2");
        final String v11Mapping = preferences.getString("pvoutput.upload_v11", "TOTAL_DC_PWR");
        final String v12Mapping = preferences.getString("pvoutput.upload_v12", "INV_TEMP");

        boolean addressChanged = false;
        boolean accountChanged = false;
        boolean locationChanged = false;
        // && binds tighter than ||, so work proceeds when an address is set, or when a system id
        // exists with either the master key or an API key; for example, no address, id "123",
        // master key off and no key skips straight to returning false.
        if (inverterAddress != null || pvoutputSysId != null && (useMasterKey || pvoutputApiKey != null)) {
            DatabaseHelper databaseHelper = null;
            try {
                // Registered before the read is queued so its result broadcast cannot arrive
                // unheard.
                LocalBroadcastManager.getInstance(context).registerReceiver(dataUpdateReceiver, new IntentFilter("inverter_data_updated"));
                databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
                inverterEntity = getInverterFromIntent();

                if (inverterEntity != null) {
                    // Re-reads the stored row so the comparisons below use current values, not the
                    // copy carried in the intent.
                    inverterEntity = inverterEntityDao.queryForSameId(inverterEntity);
                    if (inverterEntity == null) {
                        throw new IllegalStateException("InverterEntity for has gone.");
                    }
                    boolean timeChanged = false;
                    if (useInverterTime != inverterEntity.isUseInverterTime() || syncTime != inverterEntity.isSyncInverterTime()) {
                        timeChanged = true;
                    }
                    // Null-safe comparison; an address change also counts as an account change.
                    if (inverterEntity.getAddress() == null ? inverterAddress != null : !inverterEntity.getAddress().equals(inverterAddress)) {
                        addressChanged = true;
                        accountChanged = true;
                    }
                    // Once the address or system id differs the account has changed; otherwise the
                    // API key is compared, and only when that matches does the master-key flag
                    // decide.
                    if (accountChanged || (inverterEntity.getPvoSysId() == null ? pvoutputSysId != null : !inverterEntity.getPvoSysId().equals(pvoutputSysId))) {
                        accountChanged = true;
                    }
                    else if (inverterEntity.getPvoSysKey() == null ? pvoutputApiKey != null : !inverterEntity.getPvoSysKey().equals(pvoutputApiKey)) {
                        accountChanged = true;
                    }
                    else {
                        accountChanged = inverterEntity.isUseMasterKey() != useMasterKey;
                    }
                    // Coordinate edits count only while auto-location is on; toggling
                    // auto-location counts either way.
                    if (autoLocation != inverterEntity.isAutoLocation() || (autoLocation && (latitude != inverterEntity.getLatitude() || longitude != inverterEntity.getLongitude()))) {
                        locationChanged = true;
                    }
                    // Enabling multi-inverter support on an inverter that has a root and keeps its
                    // address is rejected before anything is written.
                    if (multi && !addressChanged && inverterEntity.getRootInverter() != null) {
                        setErrorResource(R.string.multi_support_for_child);
                        return false;
                    }
                    // When multi support is turned off or the address moves, every child pointing
                    // at this root is detached and saved.
                    if (inverterEntity.isMultipleInverterSupport() && (!multi || addressChanged)) {
                        Where<InverterEntity, Integer> where = inverterEntityDao.queryBuilder().where();
                        where.eq("root_inverter_id", inverterEntity);
                        for (InverterEntity child : where.query()) {
                            child.setRootInverter(null);
                            inverterEntityDao.update(child);
                        }
                    }
                    // A moved inverter is no longer a child of its old root.
                    if (addressChanged && inverterEntity.getRootInverter() != null) {
                        inverterEntity.setRootInverter(null);
                    }

                    inverterEntity.setName(name);
                    inverterEntity.setAddress(inverterAddress);
                    inverterEntity.setPassword(password);
                    inverterEntity.setInstallerPassword(installerPassword);
                    inverterEntity.setDescription(description);
                    inverterEntity.setMultipleInverterSupport(multi);
                    inverterEntity.setSyncInverterTime(syncTime);
                    inverterEntity.setUseInverterTime(useInverterTime);
                    inverterEntity.setUseMasterKey(useMasterKey);
                    inverterEntity.setPvoSysKey(pvoutputApiKey);
                    inverterEntity.setPvoSysId(pvoutputSysId);
                    inverterEntity.setDonationMode(donationMode);
                    inverterEntity.setDonationModeTimestamp(donationModeTimestamp);
                    inverterEntity.setAutoUpload(pvoutputUploadEnabled);
                    inverterEntity.setAutoLocation(autoLocation);
                    inverterEntity.setLatitude(latitude);
                    inverterEntity.setLongitude(longitude);
                    inverterEntity.setV5InverterTemp(v5InverterTemp);
                    inverterEntity.setDonationFields(donationFields);
                    inverterEntity.setUploadV1(uploadEnergy);
                    inverterEntity.setV6Mapping(v6Mapping);
                    inverterEntity.setV7Mapping(v7Mapping);
                    inverterEntity.setV8Mapping(v8Mapping);
                    inverterEntity.setV9Mapping(v9Mapping);
                    inverterEntity.setV10Mapping(v10Mapping);
                    inverterEntity.setV11Mapping(v11Mapping);
                    inverterEntity.setV12Mapping(v12Mapping);
                    inverterEntityDao.update(inverterEntity);
                    // Stored status and output data no longer match the changed settings
                    if (accountChanged || timeChanged) {
                        Dao<OutputEntity, Integer> outputEntityDao = databaseHelper.getOutputEntityDao();
                        DeleteBuilder<StatusEntity, Integer> statusEntityDeleteBuilder = databaseHelper.getStatusEntityDao().deleteBuilder();
                        statusEntityDeleteBuilder.where().eq("inverter", inverterEntity);
                        statusEntityDeleteBuilder.delete();
                        DeleteBuilder<OutputEntity, Integer> outputEntityDeleteBuilder = outputEntityDao.deleteBuilder();
                        outputEntityDeleteBuilder.where().eq("inverter", inverterEntity);
                        outputEntityDeleteBuilder.delete();
                    }
                } else {
                    // A new row has no stored status or output data, so nothing is deleted and
                    // accountChanged stays false.
                    inverterEntity = new InverterEntity(inverterAddress, pvoutputSysId);
                    inverterEntity.setName(name);
                    inverterEntity.setPassword(password);
                    inverterEntity.setInstallerPassword(installerPassword);
                    inverterEntity.setDescription(description);
                    inverterEntity.setMultipleInverterSupport(multi);
                    inverterEntity.setSyncInverterTime(syncTime);
                    inverterEntity.setUseInverterTime(useInverterTime);
                    inverterEntity.setUseMasterKey(useMasterKey);
                    inverterEntity.setPvoSysKey(pvoutputApiKey);
                    inverterEntity.setDonationMode(donationMode);
                    inverterEntity.setDonationModeTimestamp(donationModeTimestamp);
                    inverterEntity.setAutoUpload(pvoutputUploadEnabled);
                    inverterEntity.setAutoLocation(autoLocation);
                    inverterEntity.setLatitude(latitude);
                    inverterEntity.setLongitude(longitude);
                    inverterEntity.setV5InverterTemp(v5InverterTemp);
                    inverterEntity.setDonationFields(donationFields);
                    inverterEntity.setUploadV1(uploadEnergy);
                    inverterEntity.setV6Mapping(v6Mapping);
                    inverterEntity.setV7Mapping(v7Mapping);
                    inverterEntity.setV8Mapping(v8Mapping);
                    inverterEntity.setV9Mapping(v9Mapping);
                    inverterEntity.setV10Mapping(v10Mapping);
                    inverterEntity.setV11Mapping(v11Mapping);
                    inverterEntity.setV12Mapping(v12Mapping);
                    inverterEntityDao.create(inverterEntity);
                    // Like the rows migrated to the order field, a new system starts with order == id.
                    inverterEntity.setOrder(inverterEntity.getId());
                    // The id is assigned only by create, so setting order from it needs a second
                    // update.
                    inverterEntityDao.update(inverterEntity);
                    // Listeners learn of the new account through a local broadcast carrying the
                    // entity.
                    Intent updated = new Intent("accounts_added");
                    updated.putExtra("new_account", inverterEntity);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(updated);
                }

                if(inverterAddress != null) {
                    if(locationChanged) {
                        // After a location change the connection drops what it held for this
                        // inverter before the fresh read is queued.
                        InverterConnection.getInstance().forgetInverter(inverterEntity);
                    }

                    // Reset before queueing so the wait below cannot pass on a flag left over from
                    // an earlier run.
                    dataReceived = false;
                    InverterConnection.getInstance().queueAction(inverterDataListener);
                }

                List<String> systemInfoValues = null;
                boolean systemInfoFailed = false;
                // PVOutput info is fetched only with a usable key (master key, or a non-blank API
                // key) and a non-blank system id.
                if((useMasterKey || pvoutputApiKey != null && !pvoutputApiKey.trim().equals("")) && pvoutputSysId != null && !pvoutputSysId.trim().equals("")) {
                    PvoOutputApi.ApiResult result = PvoOutputApi.getSystemInfoFor(context, inverterEntity);
                    if (result.failed) {
                        // The error resource is set to -1 and the API's own error message is
                        // stored as the message.
                        setErrorResource(-1);
                        setMessage(result.errorMessage);
                        systemInfoFailed = true;
                    }
                    else {
                        systemInfoValues = result.values;
                    }
                }

                // Wait until the receiver has handled the queued inverter read
                if(inverterAddress != null) {
                    synchronized (dataLock) {
                        // The loop re-checks the flag, so a signal sent before waiting begins ends
                        // the wait at once, and a wakeup without the flag set waits again.
                        while(!dataReceived) {
                            try {
                                dataLock.wait();
                            } catch (InterruptedException e) {
                                //do nothing
                            }
                        }
                    }
                }

                // Failure is reported only after the wait, so the receiver has finished with the
                // row before the task returns.
                if(systemInfoFailed) {
                    return false;
                }

                if(systemInfoValues != null) {
                    // Re-read because the receiver may have updated the row while this thread
                    // waited.
                    inverterEntity = inverterEntityDao.queryForSameId(inverterEntity);
                    // The PVOutput name is taken from the first value only for systems without an
                    // inverter address.
                    if ((inverterEntity.getAddress() == null || inverterEntity.getAddress().equals("")) && !systemInfoValues.isEmpty()) {
                        inverterEntity.setPvoName(systemInfoValues.get(0));
                    }
                    // Size checks guard each index: index 8 needs at least 9 values, and indices
                    // 13 to 15 need at least 16.
                    if(systemInfoValues.size() >= 9) {
                        inverterEntity.setPvoType(systemInfoValues.get(8));
                    }
                    if(systemInfoValues.size() >= 16) {
                        // PVOutput coordinates replace local ones only for auto-located systems
                        // without an inverter address, and only when both values are non-blank.
                        if(autoLocation && inverterAddress == null) {
                            if(!systemInfoValues.get(13).trim().equals("") && !systemInfoValues.get(14).trim().equals("")) {
                                inverterEntity.setLatitude(Double.parseDouble(systemInfoValues.get(13)));
                                inverterEntity.setLongitude(Double.parseDouble(systemInfoValues.get(14)));
                            }
                        }
                        // A non-numeric interval throws NumberFormatException, which reaches the
                        // general catch and reports a connection error.
                        inverterEntity.setStatusInterval(Integer.valueOf(systemInfoValues.get(15)));
                    }
                    inverterEntityDao.update(inverterEntity);
                }

                // The application reloads its inverter list only when this system has an inverter
                // address.
                if(inverterAddress != null) {
                    ((OSApplication)context.getApplicationContext()).reloadInverters();
                }
                onEntityPersisted(inverterEntity);
                return true;
            } catch (SQLException ex) {
                // SQL failures and all other exceptions both set an error resource and fall
                // through to return false.
                setErrorResource(R.string.system_sql_error);
            } catch (Exception ex) {
                setErrorResource(R.string.connection_error);
                // the wrapped exception is created but not thrown
                new UtilsjException(ex);
            } finally {
                if (databaseHelper != null)
                    OpenHelperManager.releaseHelper();
                // The finally block always unregisters the receiver, releases the helper if
                // acquired, and sends inverter_entity_updated whenever the account changed, even
                // when the save later failed.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(dataUpdateReceiver);
                if(accountChanged) {
                    Intent updated = new Intent("inverter_entity_updated");
                    updated.putExtra("inverter_entity", inverterEntity);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(updated);
                }
                Log.i(PersistSystemTask.class.getSimpleName(), "Finished entity persist");
            }
        }

        // Reached when the entry condition fails or after an exception was caught.
        return false;
    }
}
