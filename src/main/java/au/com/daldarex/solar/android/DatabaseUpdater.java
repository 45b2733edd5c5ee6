/*
 * Listens on the local broadcast bus for inverter data and entity updates, queues each qualifying
 * intent, and drains the queue on a background CacheUpdateTask that merges the carried status,
 * output and event maps into the database. The receiver and the task share pendingIntents, the
 * importing and updating flags and one DatabaseHelper, all guarded by the static lock. The helper
 * is obtained when an import starts or a task is launched. It is released by whichever of "import
 * complete" or "queue drained" happens once the other is no longer active. The merge methods
 * decide, per source, which incoming fields overwrite stored ones and mark those rows modified.
 */
package au.com.daldarex.solar.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

class DatabaseUpdater {

    /**
     * Set by the first initialize call; later calls leave the existing instance and its registered
     * receiver in place.
     */
    private static DatabaseUpdater instance;
    /**
     * Static monitor guarding pendingIntents, importing, updating and databaseHelper, which are
     * touched both by the receiver on the main thread and by the task's background thread.
     */
    private static final Object lock = new Object();
    /**
     * FIFO queue of update intents: the receiver appends and nextIntent removes from the head, so
     * intents are applied in arrival order.
     */
    private final List<Intent> pendingIntents = new ArrayList<Intent>();
    private DatabaseHelper databaseHelper;
    /**
     * True between inverter_data_started and inverter_data_complete; while it is set, draining the
     * queue does not release the helper.
     */
    private boolean importing = false;
    /**
     * True from CacheUpdateTask construction until nextIntent finds the queue empty; a new task is
     * only created while this is false, so at most one task drains the queue at a time.
     */
    private boolean updating = false;

    /**
     * Each branch tests a distinct action, so one intent runs at most one branch; an
     * inverter_data_updated intent whose inverter_data_success extra is missing or false is
     * ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A data import started: flag it and make sure
            // the database helper is initialized

            if (intent.getAction().equals("inverter_data_started")) {
                synchronized (lock) {
                    importing = true;
                    if (databaseHelper == null) {
                        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                    }
                }
            }

            // A data update was broadcast. Add it to the queue.

            if (intent.getAction().equals("inverter_data_updated") && intent.getBooleanExtra("inverter_data_success", false) ||
                    intent.getAction().equals("entities_updated")) {
                // Adding to the queue and checking updating happen under the same lock as
                // nextIntent's empty check, so a queued intent is always either dequeued by the
                // running task or finds updating already false and starts a new task.
                synchronized (lock) {
                    pendingIntents.add(intent);

                    // if we are not already processing the queue
                    if (!updating) {
                        // get the database helper
                        if (databaseHelper == null) {
                            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                        }

                        // Its constructor sets updating to true while the lock is still held,
                        // before execute hands the work to a background thread.
                        CacheUpdateTask task = new CacheUpdateTask();
                        task.execute();
                    }
                }
            }

            // A data import completed: release the database helper
            // unless the queue is still being processed

            if (intent.getAction().equals("inverter_data_complete")) {
                // Example: started opens the helper; two updates queue and a task starts; complete
                // arrives mid-drain so only importing is cleared; the task later finds the queue
                // empty, sees importing false and releases the helper.
                synchronized (lock) {
                    importing = false;
                    // If a task is still draining, the helper stays open and nextIntent releases
                    // it once the queue is empty.
                    if (!updating && (databaseHelper != null)) {
                        OpenHelperManager.releaseHelper();
                        databaseHelper = null;
                    }
                }
            }
        }
    };

    private DatabaseUpdater(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("inverter_data_started");
        filter.addAction("inverter_data_updated");
        filter.addAction("inverter_data_complete");
        filter.addAction("entities_updated");

        // Registers the receiver for exactly the four actions that onReceive tests.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    static void initialize(Context context) {
        // Only the first call creates the instance; later calls do nothing, whatever context they
        // pass.
        if (instance == null)
            instance = new DatabaseUpdater(context);
    }

    /**
     * Drains pendingIntents on a background thread one intent at a time, then on the main thread
     * releases the wake lock of every intent it handled.
     */
    class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each dequeued intent is recorded before it is processed, so its wake lock is released in
         * notifyFinished even if its merge failed.
         */
        private final List<Intent> finishedIntents = new ArrayList<Intent>();

        private CacheUpdateTask() {
            updating = true;
        }

        /**
         * Returns the next queued intent, or null once the queue is empty. The null case also
         * clears updating and, if no import is active, releases the helper, so the caller must
         * stop using the helper after receiving null.
         */
        private Intent nextIntent() {
            synchronized (lock) {

                // if there is another intent to be processed then
                // remove it from the queue and return it, otherwise
                // stop updating and release the helper if no import is running

                if (pendingIntents.isEmpty()) {
                    updating = false;
                    if (!importing && databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                        databaseHelper = null;
                    }
                    return null;
                } else {
                    Intent next = pendingIntents.remove(0);
                    return next;
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs until nextIntent returns null, so intents queued while this loop runs are
            // handled by the same task.
            while (true) {
                Intent currentIntent = nextIntent();
                if (currentIntent != null) {
                    finishedIntents.add(currentIntent);

                    // Both extras are required: inverter_entity is the inverter the rows belong
                    // to, and inverter_data carries the three maps, each of which may be null or
                    // empty and is then skipped.
                    InverterEntity entity = (InverterEntity) currentIntent.getSerializableExtra("inverter_entity");
                    InverterHistory history = (InverterHistory) currentIntent.getSerializableExtra("inverter_data");

                    TreeMap<Date, StatusEntity> statusMap = history.getStatusMap();
                    TreeMap<Date, OutputEntity> outputMap = history.getOutputMap();
                    TreeMap<Integer, EventEntity> eventMap = history.getEventMap();

                    long startTime = new Date().getTime();

                    // A failure in any section abandons the remaining sections for this intent
                    // only; the loop then moves on to the next intent.
                    try {
                        Log.i("DatabaseUpdater", "Starting cache update for inverter id: " + entity.getId());

                        if ((statusMap != null) && !statusMap.isEmpty()) {

                            // work out the range of times to be queried

                            Date minStatus = null;
                            Date maxStatus = null;
                            // For keys 10:00, 10:05 and 10:10 this gives min 10:00 and max 10:10.
                            for (Date when : statusMap.keySet()) {
                                if ((minStatus == null) || when.before(minStatus))
                                    minStatus = when;
                                if ((maxStatus == null) || when.after(maxStatus))
                                    maxStatus = when;
                            }

                            Log.i("DatabaseUpdater", "Updating day cache between: " +
                                    ((minStatus == null) ? "null" : minStatus.toString()) + " and " +
                                    ((maxStatus == null) ? "null" : maxStatus.toString()));

                            // retrieve the matching entities
                            Dao<StatusEntity, Integer> dao = databaseHelper.getStatusEntityDao();

                            // between maps to SQL BETWEEN, so both end times are included; stored
                            // rows in the range whose time is not in statusMap are dropped by the
                            // next loop.
                            List<StatusEntity> existing = dao.queryBuilder().orderBy("date_time", true).where().eq("inverter", entity).and().between("date_time", minStatus, maxStatus).query();

                            Log.i("DatabaseUpdater", "Found " + existing.size() + " existing records.");

                            // Add existing entities from the list
                            final HashMap<Date, StatusEntity> updateMap = new HashMap<Date, StatusEntity>();
                            // Only stored rows whose time also appears in the incoming map are
                            // kept, keyed by time, so each incoming row is merged into its stored
                            // counterpart.
                            for (StatusEntity previous : existing) {
                                if (statusMap.containsKey(previous.getDateTime()))
                                    updateMap.put(previous.getDateTime(), previous);
                            }

                            // Add non matching entities from the map and merge the rest
                            mergeStatusEntities(updateMap, statusMap.values());

                            // Collects the rows to write: new rows flagged by mergeStatusEntities
                            // and stored rows that mergeStatusEntity altered.
                            final List<StatusEntity> changed = new ArrayList<StatusEntity>();

                            for (StatusEntity update : updateMap.values()) {
                                // Unchanged stored rows are skipped, so repeating the same data
                                // causes no writes; the flag is cleared before saving so the
                                // written object no longer reads as modified.
                                if (update.isModified()) {
                                    update.addSource(DataSource.Local);
                                    update.setModified(false);
                                    changed.add(update);
                                }
                            }

                            // The writes go through ORMLite's batch call as one unit rather than
                            // as separate createOrUpdate calls from this loop.
                            dao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    for (StatusEntity entity : changed) {
                                        dao.createOrUpdate(entity);
                                    }
                                    return null;
                                }
                            });

                            Log.i("DatabaseUpdater", "Create or updated " + changed.size() + " day records");
                        }

                        if ((outputMap != null) && !outputMap.isEmpty()) {

                            // work out the range of times to be queried

                            Date minStatus = null;
                            Date maxStatus = null;
                            for (Date when : outputMap.keySet()) {
                                if ((minStatus == null) || when.before(minStatus))
                                    minStatus = when;
                                if ((maxStatus == null) || when.after(maxStatus))
                                    maxStatus = when;
                            }

                            Log.i("DatabaseUpdater", "Updating month cache between: " +
                                    ((minStatus == null) ? "null" : minStatus.toString()) + " and " +
                                    ((maxStatus == null) ? "null" : maxStatus.toString()));

                            // retrieve the matching entities
                            Dao<OutputEntity, Integer> dao = databaseHelper.getOutputEntityDao();

                            // Same steps as the status section, keyed on the output row's date
                            // column instead of date_time.
                            List<OutputEntity> existing = dao.queryBuilder().orderBy("date", true).where().eq("inverter", entity).and().between("date", minStatus, maxStatus).query();

                            Log.i("DatabaseUpdater", "Found " + existing.size() + " existing records.");

                            // Add existing entities from the list
                            final HashMap<Date, OutputEntity> updateMap = new HashMap<Date, OutputEntity>();
                            for (OutputEntity previous : existing) {
                                if (outputMap.containsKey(previous.getDate()))
                                    updateMap.put(previous.getDate(), previous);
                            }

                            // Add non matching entities from the map and merge the rest
                            mergeOutputEntities(updateMap, outputMap.values());

                            final List<OutputEntity> changed = new ArrayList<OutputEntity>();

                            for (OutputEntity update : updateMap.values()) {
                                if (update.isModified()) {
                                    update.addSource(DataSource.Local);
                                    update.setModified(false);
                                    changed.add(update);
                                }
                            }

                            dao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    for (OutputEntity entity : changed) {
                                        dao.createOrUpdate(entity);
                                    }
                                    return null;
                                }
                            });

                            Log.i("DatabaseUpdater", "Create or updated " + changed.size() + " month records");
                        }

                        if ((eventMap != null) && !eventMap.isEmpty()) {

                            // work out the range of counters to be queried

                            Integer minStatus = null;
                            Integer maxStatus = null;
                            // For counters 40, 41 and 45 the range queried is 40 to 45 inclusive.
                            for (Integer when : eventMap.keySet()) {
                                if ((minStatus == null) || when < minStatus)
                                    minStatus = when;
                                if ((maxStatus == null) || when > maxStatus)
                                    maxStatus = when;
                            }

                            Log.i("DatabaseUpdater", "Updating event cache between: " +
                                    ((minStatus == null) ? "null" : minStatus.toString()) + " and " +
                                    ((maxStatus == null) ? "null" : maxStatus.toString()));

                            // retrieve the matching entities
                            Dao<EventEntity, Integer> dao = databaseHelper.getEventEntityDao();

                            List<EventEntity> existing = dao.queryBuilder().orderBy("counter", true).where().eq("inverter", entity).and().between("counter", minStatus, maxStatus).query();

                            Log.i("DatabaseUpdater", "Found " + existing.size() + " existing records.");

                            // Add existing entities from the list
                            final HashMap<Integer, EventEntity> updateMap = new HashMap<Integer, EventEntity>();
                            // Unlike the status and output sections, every stored event in the
                            // counter range is kept, whether or not the incoming map contains that
                            // counter.
                            for (EventEntity previous : existing) {
                                updateMap.put(previous.getCounter(), previous);
                            }

                            // Add non matching entities from the map
                            mergeEventEntities(updateMap, eventMap.values());

                            final List<EventEntity> changed = new ArrayList<EventEntity>();

                            // No modified check is made, so every event in the map is written:
                            // with stored counters 40 to 43 and incoming 40, 41 and 45, five rows
                            // are written, the four stored ones unchanged plus the new 45.
                            for (EventEntity update : updateMap.values()) {
                                changed.add(update);
                            }

                            dao.callBatchTasks(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    for (EventEntity entity : changed) {
                                        dao.createOrUpdate(entity);
                                    }
                                    return null;
                                }
                            });

                            Log.i("DatabaseUpdater", "Create or updated " + changed.size() + " event records");
                        }

                        Log.i("DatabaseUpdater", "Completed cache update");
                    } catch (Exception e) {
                        // the exception is created but not thrown, so the queue keeps being processed
                        new UtilsjException(e);
                    }
                } else break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground returns.
            notifyFinished(result);
        }

        protected void notifyFinished(Boolean result) {
            // Passes each handled intent, in handling order, with the database_data_wake_lock_id
            // key to InverterConnection.releaseWakeLockById.
            for (Intent intent : finishedIntents) {
                InverterConnection.releaseWakeLockById(intent, "database_data_wake_lock_id");
            }
        }
    }

    /**
     * An incoming status whose time is absent from prime is flagged modified and added, so it gets
     * written. Otherwise it is merged into the stored object, which stays in prime. With duplicate
     * times in others, the first is added and later ones merge into it.
     */
    public static void mergeStatusEntities(Map<Date, StatusEntity> prime, Collection<StatusEntity> others) {
        for (StatusEntity other : others) {
            StatusEntity merge = prime.get(other.getDateTime());
            if (merge == null) {
                other.setModified(true);
                prime.put(other.getDateTime(), other);
            }
            else {
                mergeStatusEntity(merge, other);
            }
        }
    }

    /**
     * Same rules as mergeStatusEntities, keyed on getDate.
     */
    public static void mergeOutputEntities(Map<Date, OutputEntity> prime, Collection<OutputEntity> others) {
        for (OutputEntity other : others) {
            OutputEntity merge = prime.get(other.getDate());
            if (merge == null) {
                other.setModified(true);
                prime.put(other.getDate(), other);
            }
            else {
                mergeOutputEntity(merge, other);
            }
        }
    }

    /**
     * First wins: an event whose counter is already in prime is ignored entirely, and new events
     * are added without setting any modified flag.
     */
    public static void mergeEventEntities(Map<Integer, EventEntity> prime, Collection<EventEntity> others) {
        for (EventEntity other : others) {
            EventEntity merge = prime.get(other.getCounter());
            if (merge == null) {
                prime.put(other.getCounter(), other);
            }
        }
    }

    /**
     * Each source block is applied independently and marks the entity modified only when it copies
     * fields, so an update carrying several sources can change several groups at once.
     */
    public static void mergeStatusEntity(StatusEntity entity, StatusEntity update) {
        // inverter power and energy are taken when new or when the uploaded state differs

        if (update.isDataSource(DataSource.Inverter) &&
                (!(entity.isDataSource(DataSource.Inverter)) || (entity.isDataSource(DataSource.Inverter) && (update.isUploaded() != entity.isUploaded())))) {
            // Example: a stored inverter row with uploaded false and an update with uploaded true
            // differ, so values are copied and uploaded becomes true; once both are true, this
            // block no longer fires.
            entity.setPower(update.getPower());
            entity.setEnergy(update.getEnergy());
            entity.setDayEnergy(update.getDayEnergy());
            // The OR keeps an uploaded row from reverting to not uploaded.
            entity.setUploaded(entity.isUploaded() || update.isUploaded());
            entity.addSource(DataSource.Inverter);
            entity.setModified(true);
        }

        // PVO data is taken when new or when its updated date has changed

        if (update.isDataSource(DataSource.PVOutput) && (!entity.isDataSource(DataSource.PVOutput) ||
                AppUtils.isDateChanged(update.getPvoUpdatedDate(), entity.getPvoUpdatedDate()))) {
            entity.setPvoPower(update.getPvoPower());
            entity.setPvoDayEnergy(update.getPvoDayEnergy());

            entity.setPvoPowerConsumption(update.getPvoPowerConsumption());
            entity.setPvoEnergyConsumption(update.getPvoEnergyConsumption());

            entity.setV5(update.getV5());
            entity.setV6(update.getV6());
            // An accepted PVOutput or extended block sets uploaded to true regardless of its
            // earlier value.
            entity.setUploaded(true);
            entity.addSource(DataSource.PVOutput);
            // Stores AppUtils.laterDate of the two dates, which is the value the isDateChanged
            // test compares against on the next merge.
            entity.setPvoUpdatedDate(AppUtils.laterDate(update.getPvoUpdatedDate(), entity.getPvoUpdatedDate()));
            entity.setModified(true);
        }

        // Extended data is only taken when not already present

        if (update.isDataSource(DataSource.PVOutputExt) && !entity.isDataSource(DataSource.PVOutputExt)) {
            entity.setV7(update.getV7());
            entity.setV8(update.getV8());
            entity.setV9(update.getV9());

            entity.setV10(update.getV10());
            entity.setV11(update.getV11());
            entity.setV12(update.getV12());
            entity.setUploaded(true);
            entity.addSource(DataSource.PVOutputExt);
            entity.setModified(true);
        }

        // inverter live data is taken when new or when the uploaded state differs

        if (update.isDataSource(DataSource.Live) &&
                (!(entity.isDataSource(DataSource.Live)) || (entity.isDataSource(DataSource.Live) && (update.isUploaded() != entity.isUploaded())))) {
            entity.setLiveDayEnergy(update.getLiveDayEnergy());
            entity.setLivePower(update.getLivePower());
            entity.setLiveDeviceTemperature(update.getLiveDeviceTemperature());
            entity.setLiveVoltage(update.getLiveVoltage());
            entity.setLivePdc0(update.getLivePdc0());
            entity.setLivePdc1(update.getLivePdc1());
            entity.setLiveUdc0(update.getLiveUdc0());
            entity.setLiveUdc1(update.getLiveUdc1());
            entity.setLiveIdc0(update.getLiveIdc0());
            entity.setLiveIdc1(update.getLiveIdc1());
            entity.setLivePac0(update.getLivePac0());
            entity.setLivePac1(update.getLivePac1());
            entity.setLivePac2(update.getLivePac2());
            entity.setLiveUac0(update.getLiveUac0());
            entity.setLiveUac1(update.getLiveUac1());
            entity.setLiveUac2(update.getLiveUac2());
            entity.setLiveIac0(update.getLiveIac0());
            entity.setLiveIac1(update.getLiveIac1());
            entity.setLiveIac2(update.getLiveIac2());
            entity.setLiveGridFreq(update.getLiveGridFreq());
            entity.setLiveBatChaStt(update.getLiveBatChaStt());
            entity.setLiveBatTmpVal(update.getLiveBatTmpVal());
            entity.setLiveBatVol(update.getLiveBatVol());
            entity.setLiveBatAmp(update.getLiveBatAmp());
            entity.setUploaded(entity.isUploaded() || update.isUploaded());
            entity.addSource(DataSource.Live);
            entity.setModified(true);
        }
    }

    /**
     * Same inverter and PVOutput rules as mergeStatusEntity, applied to daily output rows; there
     * are no extended or live blocks here.
     */
    public static void mergeOutputEntity(OutputEntity entity, OutputEntity update) {
        if (update.isDataSource(DataSource.Inverter) &&
                (!(entity.isDataSource(DataSource.Inverter)) || (entity.isDataSource(DataSource.Inverter) && (update.isUploaded() != entity.isUploaded())))) {
            entity.setDayEnergy(update.getDayEnergy());
            entity.setTotalEnergy(update.getTotalEnergy());
            entity.setFinalised(update.isFinalised());
            entity.setUploaded(entity.isUploaded() || update.isUploaded());
            entity.addSource(DataSource.Inverter);
            entity.setModified(true);
        }

        if (update.isDataSource(DataSource.PVOutput) && (!entity.isDataSource(DataSource.PVOutput) || AppUtils.isDateChanged(update.getPvoUpdatedDate(), entity.getPvoUpdatedDate()))) {
            entity.setPvoDayEnergy(update.getPvoDayEnergy());
            entity.setPvoEnergyExported(update.getPvoEnergyExported());
            entity.setPvoEnergyConsumption(update.getPvoEnergyConsumption());
            entity.setPvoPeakPower(update.getPvoPeakPower());
            entity.setPvoPeakTime(update.getPvoPeakTime());
            entity.setPvoCondition(update.getPvoCondition());
            entity.setPvoMinTemp(update.getPvoMinTemp());
            entity.setPvoMaxTemp(update.getPvoMaxTemp());
            entity.setPvoPeakEnergyImport(update.getPvoPeakEnergyImport());
            entity.setPvoOffPeakEnergyImport(update.getPvoOffPeakEnergyImport());
            entity.setShoulderEnergyImport(update.getShoulderEnergyImport());
            entity.setHighShoulderEnergyImport(update.getHighShoulderEnergyImport());
            entity.setUploaded(true);
            entity.addSource(DataSource.PVOutput);
            entity.setPvoUpdatedDate(AppUtils.laterDate(update.getPvoUpdatedDate(), entity.getPvoUpdatedDate()));
            entity.setModified(true);
        }
    }
}
