/*
 * Runs inverter data updates for the app. Actions go into an immediate queue or into wall-clock
 * alarm slots. A foreground IntentService drains them, woken by a broadcast receiver that holds a
 * timed wake lock. Each run builds an UpdateBatch of the due actions and their inverters, then
 * fills each inverter's history from the local database, then a Bluetooth inverter connection,
 * then the PVOutput service; each pass narrows the time windows the next pass still has to fetch.
 * Results are written back to the inverter records and announced as local broadcasts keyed by
 * action id, after which each action is advanced and rescheduled. A per-inverter location cache
 * decides which hours are daytime for daylight-only actions.
 */
package au.com.daldarex.solar.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import au.com.daldarex.android.util.PermissionUtils;
import au.com.daldarex.android.util.VersionUtils;
import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.ConnectionConfig.AccessLevel;
import au.com.daldarex.solar.ConnectionCallback;
import au.com.daldarex.solar.android.util.FlaggedException;
import au.com.daldarex.solar.SolarException;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.Localization;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.OSPreferencesActivity;
import au.com.daldarex.solar.android.activities.SystemActivity;
import au.com.daldarex.solar.android.activities.SystemsFragment;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.PVOutputCache;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.PvoOutputApi;
import au.com.daldarex.solar.android.util.geo.GeoPoint;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Process-wide singleton. init must run with a Context before queueAction or any scheduling,
 * because every system service lookup, database helper and local broadcast below goes through that
 * context.
 */
public class InverterConnection {
    /**
     * Platform line separator placed between the lines of the per-run debug log and the per-source
     * status text.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Set once by init; the application context taken from it is cast to OSApplication for queue,
     * status, location and trace callbacks.
     */
    private Context context;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    /**
     * Held around each Bluetooth connection in updateInverters, so one inverter connection runs at
     * a time through this instance. The InverterConnection monitor, not this lock, guards the
     * queues and the alarm map.
     */
    private final Object syncLock = new Object();

    //Manage static wake locks
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Counter for the ids of wake locks attached to data broadcasts. Ids start at 1 and wrap back
     * to 1 after overflow, because releaseWakeLockById reads an id of 0 as no lock at all.
     */
    private static int wakeLockId = 1;

    //Manage location
    private final Map<String, Location> locations = Collections.synchronizedMap(new HashMap<String, Location>());
    /**
     * Location keys for which a device location request was started, and which stay here until
     * forgetInverter removes them. While a request waits for a fix, the locations map holds a null
     * for the key, so hasLocation is false and isDaytime treats the inverter as being in daylight.
     */
    private final List<String> locatingAddresses = Collections.synchronizedList(new ArrayList<String>());

    //Manage queued updates
    private ArrayList<InverterAction> immediateQueue = new ArrayList<InverterAction>();
    /**
     * Outcome of the latest connection attempt per inverter. The root and its children are set
     * false before connecting and true once the connection callback runs, so a failed or
     * interrupted attempt leaves false. Later batches then skip that inverter unless an action
     * requires or forces it. A login failure removes the entries, so the next batch tries again.
     */
    private HashMap<InverterEntity, Boolean> connectedInverters = new HashMap<InverterEntity, Boolean>();

    //Hold connection logs
    private StringBuilder debugLog = null;

    /**
     * Alarm slots ordered by slot time in milliseconds, each mapped to the set of actions due at
     * that instant. Two AlarmSlot objects built for the same instant compare equal, so
     * scheduleAction can look up with a fresh AlarmSlot and join an existing slot: two actions due
     * at 10:00:00.000 share one alarm.
     */
    private final TreeMap<AlarmSlot, Set<InverterAction>> alarms = new TreeMap<AlarmSlot, Set<InverterAction>>(new Comparator<Object>() {
        @Override
        public int compare(Object o, Object o1) {
            return compareTime((AlarmSlot)o, (AlarmSlot)o1);
        }

        // Plain three-way comparison of epoch milliseconds; for example 1000 against 2000 gives
        // -1, 2000 against 1000 gives 1, and equal times give 0, which makes the TreeMap treat
        // them as one key.
        public int compareTime(AlarmSlot a, AlarmSlot a1) {
            long time1 = a.time.getTime().getTime();
            long time2 = a1.time.getTime().getTime();

            return (time1 < time2)? -1: ((time1 == time2)? 0: 1);
        }
    });

    /**
     * Created eagerly with the class; the private constructor below stops callers from building a
     * second scheduler with its own queues.
     */
    private static final InverterConnection instance = new InverterConnection();
    public static InverterConnection getInstance() { return instance; }
    private InverterConnection() {};

    /**
     * Stores the context and looks up the alarm and notification managers. AlarmSlot.schedule and
     * cancel use the alarm manager directly, so slots can be armed only after this call.
     */
    void init(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Source of action ids: each new action takes the current value and then bumps it, so ids
     * follow creation order starting at 0 and serve as the key of every started, updated and
     * failed broadcast.
     */
    private static volatile int nextActionId = 0;

    /**
     * Unit of work for the scheduler. Subclasses name the inverters, the next run time, the data
     * types, the sources to read and the archive ranges per inverter. A null getScheduledTime puts
     * the action in the immediate queue; a time places it in an alarm slot. After each run, doWork
     * calls completeRun or skipRun and reads the run time again to reschedule or drop the action.
     */
    public static abstract class InverterAction {
        /**
         * Fixed when the action is constructed, so a caller that queues the same object again is
         * recognised by the same id in broadcasts and by OSApplication's active id check.
         */
        private final int id = nextActionId++;
        /**
         * True while the action sits in an alarm slot. scheduleAction sets it, and doWork clears
         * it when the action leaves the schedule. A repeated queueAction of a scheduled action
         * therefore returns early instead of adding it to a second slot.
         */
        private volatile boolean scheduled = false;

        public int getId() { return id; }
        public abstract Collection<InverterEntity> getInverters();
        public abstract GregorianCalendar getScheduledTime();
        final GregorianCalendar getNextRunTime() { return getScheduledTime(); }
        /**
         * Types fetched if a source can supply them, but not needed for the action to count as
         * satisfied: SourceWindow adds them to a source's fetch list, while resolveTypes checks
         * only getDataTypes.
         */
        public Collection<DataFlag> getOptionalDataTypes() { return new ArrayList<DataFlag>(); }
        public Collection<DataFlag> getDataTypes() { return new ArrayList<DataFlag>(); }
        /**
         * Default is the Bluetooth inverter alone, which also makes isInverterRequired true for
         * any action that does not override it.
         */
        public Collection<ActionSource> getSources() { return Arrays.asList(ActionSource.Inverter); }
        /**
         * Archive ranges per inverter; null means this action sets no bound. SourceWindow skips a
         * null day or month start or end when it combines the ranges of several actions.
         */
        protected GregorianCalendar getDayArchiveStart(InverterEntity entity) { return null; }
        protected GregorianCalendar getDayArchiveEnd(InverterEntity entity) { return null; }
        protected GregorianCalendar getMonthArchiveStart(InverterEntity entity) { return null; }
        protected GregorianCalendar getMonthArchiveEnd(InverterEntity entity) { return null; }
        protected GregorianCalendar getEventArchiveStart(InverterEntity entity) { return null; }
        protected GregorianCalendar getEventArchiveEnd(InverterEntity entity) { return null; }
        /**
         * Final wrappers used everywhere inside this class, so a subclass changes ranges only
         * through the protected hooks above.
         */
        final GregorianCalendar getDayStart(InverterEntity entity) { return getDayArchiveStart(entity); }
        final GregorianCalendar getDayEnd(InverterEntity entity) { return getDayArchiveEnd(entity); }
        final GregorianCalendar getMonthStart(InverterEntity entity) { return getMonthArchiveStart(entity); }
        final GregorianCalendar getMonthEnd(InverterEntity entity) { return getMonthArchiveEnd(entity); }
        final GregorianCalendar getEventStart(InverterEntity entity) { return getEventArchiveStart(entity); }
        final GregorianCalendar getEventEnd(InverterEntity entity) { return getEventArchiveEnd(entity); }
        /**
         * When true, attachWakeLocks adds two wake locks to this action's result broadcasts, and a
         * receiver has to release them by the ids put in the intent.
         */
        protected boolean needsWakeLock() { return false; }
        /**
         * True gives an exact RTC_WAKEUP alarm. False, on devices that support alarm clocks, gives
         * an alarm clock whose show intent opens the inverter screen or the systems list.
         */
        protected boolean usesExactAlarm() { return true; }
        protected boolean reportsConnectionTraces() { return false; }
        protected boolean isLocationDependent() { return false; }
        /**
         * Daytime-only actions are held back by isReadyToRun while any of their inverters is in
         * darkness at the run time, and UpdateBatch leaves out their inverters at night.
         */
        final boolean isDaytimeOnly() { return isLocationDependent(); }
        /**
         * A single Installer action in a batch switches the whole batch to installer level:
         * password choice, user level on the connection, and the access level saved with and
         * queried for events.
         */
        protected AccessLevel getAccessLevel() { return AccessLevel.User; }
        /**
         * completeRun goes through performAction, which subclasses may override. skipRun and
         * executeNow always just advance the run time.
         */
        public final void completeRun() { performAction(); }

        /**
         * Hook run by completeRun after a normal run; the default just calls execute, like skipRun
         * and executeNow.
         */
        public void performAction() { execute(); }
        public abstract void execute();

        public final void skipRun() { execute(); }
        public final void executeNow() { execute(); }

        /**
         * Decides whether the Bluetooth connection must succeed for this action. The connection is
         * required when the inverter is the only source, or when a non-archive type is needed and
         * some inverter has a Bluetooth address and no PVOutput setup. Example: sources Inverter
         * and PVOutput, types DayArchiveData and SpotACPower, one inverter with an address and no
         * PVOutput gives true; with only archive types it gives false.
         */
        public boolean isInverterRequired() {
            boolean result = false;

            // An action reading only from the inverter needs the connection whatever data types it
            // lists.
            if (getSources().contains(ActionSource.Inverter) && getSources().size() == 1) {
                result = true;
            } else {
                // Works on a copy so the action's own collection is not changed; archives are
                // removed because they never force a connection on their own here.
                ArrayList<DataFlag> flags = new ArrayList<DataFlag>(getDataTypes());
                flags.remove(DataFlag.DayArchiveData);
                flags.remove(DataFlag.MonthArchiveData);

                // With nothing but archive types left, result stays false and the connection is
                // optional.
                if (!flags.isEmpty()) {
                    Collection<InverterEntity> entities = getInverters();

                    if (!entities.isEmpty()) {
                        for (InverterEntity entity: entities) {
                            // PVOutput-configured inverters do not count, so one such inverter
                            // alone never makes the connection required.
                            if (entity.getAddress() != null && !entity.getAddress().trim().equals("") && !entity.isPVOutputConfigured()) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }

            return result;
        }

        public boolean isLocalOnly() { return isInverterRequired(); }
        /**
         * When true, a batch connects even to an inverter whose last attempt failed, the same way
         * a required action does.
         */
        protected boolean isForced() { return false; }

        private void setScheduled(boolean value) { scheduled = value; }
        private boolean isScheduled() { return scheduled; }

        /**
         * Returned to listeners unchanged as the inverter_data_custom extra of each success
         * broadcast for this action.
         */
        protected Serializable getCustomData() { return null; }

        /**
         * Where an action may take its data: Local is the database, Inverter the Bluetooth
         * connection and PVOutput the web service. SourceWindow counts an action for a source only
         * if getSources lists it.
         */
        public enum ActionSource {
            Inverter(1), PVOutput(2), Local(4);

            private final int value;
            ActionSource(int value) { this.value = value; }
        }
    }

    /**
     * The name some screens use for an action.
     */
    public static abstract class DataListener extends InverterAction {
    }

    public synchronized void queueAction(InverterAction action) {
        // OSApplication is told which inverters are waiting, except when this action's id is the
        // one the app already reports as active.
        OSApplication app = (OSApplication) context.getApplicationContext();
        if (action.getId() != app.getActiveActionId())
            app.onInvertersQueued(action.getInverters());

        // rescheduled is false here, so a caller queuing an action that already sits in a slot
        // causes no duplicate entry and no service start.
        scheduleAction(action, false);
    }

    /**
     * Places the action by its next run time. With no run time, it joins the immediate queue and a
     * started broadcast goes out. Otherwise it joins the slot for that exact instant. The alarm
     * itself is not set here: doWork, started at the end, arms the earliest slot when it has
     * nothing to run.
     */
    private synchronized void scheduleAction(InverterAction action, boolean rescheduled) {
        GregorianCalendar alarmTime = action.getNextRunTime();

        // Nothing stops the same action from being added twice to the immediate queue, so isQueued
        // is the way for callers to check first.
        if (alarmTime == null) {
            immediateQueue.add(action);
            Log.i("queueAction", action.getClass().getName() + ", id: " + action.getId() + " queued for immediate run.");

            // Announces the start as soon as the action is queued, before the service thread picks
            // it up, using the same action and extra names as doWork's per-run start broadcast.
            Intent intent = new Intent("inverter_data_started");
            intent.putExtra("inverter_data_updated_id", action.getId());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            // doWork passes rescheduled true when putting an action back after a run, because its
            // scheduled flag is still set then and would otherwise block it.
            if (!rescheduled && action.isScheduled())
                return;

            boolean scheduled = false;

            // Used as a lookup key; when no slot exists for the instant, this object itself
            // becomes the key and carries the alarm state.
            AlarmSlot alarmSlot = new AlarmSlot(alarmTime);
            Set<InverterAction> actions = alarms.get(alarmSlot);
            if (actions == null) {
                actions = new HashSet<InverterAction>();
                alarms.put(alarmSlot, actions);
            } else {
                // Means an alarm slot already existed for this time; it only changes the log text,
                // since the alarm is armed per slot, not per action.
                scheduled = true;
            }

            actions.add(action);
            Log.i("queueAction", action.getClass().getName() + ", id: " + action.getId() + " queued for run " + alarmTime.getTime().toString() + (scheduled? " using existing alarm.": ""));
            // Cleared again by doWork when the action is run, dropped or left unscheduled after
            // skipping.
            action.setScheduled(true);
        }

        // Reached for both branches; only the early return above skips it. The started service
        // runs doWork, which decides whether anything is due and which alarm to arm.
        startWakefulService();
    }

    /**
     * True for an action waiting in the immediate queue or still marked as sitting in an alarm
     * slot.
     */
    public synchronized boolean isQueued(InverterAction action) {
        return immediateQueue.contains(action) || action.isScheduled();
    }

    /**
     * Receiver for alarm PendingIntents and for startWakefulService. It forwards to
     * OSWakefulService with the alarm time, if any, and keeps a partial wake lock until the
     * service has handled that intent or 60 seconds pass.
     */
    public static class OSWakefulReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GregorianCalendar alarmTime = null;

            //this intent initiated as a wakeful broadcast - forward to the service for processing
            if (intent.hasExtra("os_alarm_time")) {
                // The calendar placed by AlarmSlot.schedule; it is passed on so doWork can mark
                // the slot with the same time as fired.
                alarmTime = (GregorianCalendar) intent.getExtras().get("os_alarm_time");
                if (alarmTime != null)
                    Log.i("onReceive", "Wakeful alarm received for " + alarmTime.getTime().toString());
            }

            // A missing or null alarm time starts the service without the extra, and doWork then
            // only sweeps the slots and the immediate queue.
            startAlarmService(context, alarmTime);
        }

        /**
         * Receiver-side wake locks with their own id counter, separate from the class-level map
         * used for data broadcasts; each entry belongs to one started service intent.
         */
        private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
        private static int wakeLockId = 1;

        /**
         * Builds the service intent and hands it to startWithWakeLock, which also takes the wake
         * lock.
         */
        public static void startAlarmService(Context context, GregorianCalendar alarmTime) {
            Intent service = new Intent(context, OSWakefulService.class);
            if (alarmTime != null)
                service.putExtra("os_alarm_time", alarmTime);
            OSWakefulReceiver.startWithWakeLock(context, service);
        }

        /**
         * Writes the id into the intent, starts the service and takes the lock only after a
         * component came back. A null component means nothing started, so no lock is taken and the
         * id simply goes unused. onHandleIntent releases the lock by that id.
         */
        private static ComponentName startWithWakeLock(Context context, Intent intent) {
            synchronized (wakeLocks) {
                // Takes the next id and advances the counter; after Integer.MAX_VALUE the
                // increment overflows to a negative value and the counter restarts at 1, so 0,
                // which release reads as no lock, is never issued.
                int id = wakeLockId;
                wakeLockId++;
                if (wakeLockId <= 0) {
                    wakeLockId = 1;
                }

                // Stored under the same key that releaseReceiverWakeLock reads back from the
                // intent handed to onHandleIntent.
                intent.putExtra("android.support.content.wakelockid", id);

                ComponentName comp;

                // From API 26 a service started from the background must go through
                // startForegroundService, and the service then posts its notification in
                // onStartCommand.
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    comp = context.startForegroundService(intent);
                } else {
                    comp = context.startService(intent);
                }

                // No component: the intent reached no service, so there is nothing to keep the
                // device awake for.
                if (comp == null) {
                    return null;
                }

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "wake:" + comp.flattenToShortString());
                // Not reference counted, so one release frees it however many times acquire ran.
                wl.setReferenceCounted(false);
                // The 60-second timeout frees the lock even if onHandleIntent never reaches its
                // finally block; the map entry stays until a release with this id.
                wl.acquire(60*1000);
                wakeLocks.put(id, wl);

                return comp;
            }
        }

        /**
         * Releases the lock named by the intent's id. It returns true whenever the intent carries
         * a non-zero id, even when the map has no lock for it (only a warning is logged), and
         * false only when the intent has no id.
         */
        public static boolean releaseReceiverWakeLock(Intent intent) {
            boolean result = false;

            // Intents built without startWithWakeLock carry no id and read as 0, which releases
            // nothing.
            int id = intent.getIntExtra("android.support.content.wakelockid", 0);
            if (id != 0) {
                synchronized (wakeLocks) {
                    PowerManager.WakeLock l = wakeLocks.get(id);
                    if (l != null) {
                        l.release();
                        wakeLocks.remove(id);
                        result = true;
                    } else {
                        Log.w("WakefulBroadcastReceiv.", "No active wake lock id #" + id);
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    /**
     * IntentService that handles its intents one at a time on a worker thread, running doWork for
     * each. It keeps one foreground notification whose icon and text doWork changes between the
     * Bluetooth and PVOutput stages.
     */
    public static class OSWakefulService extends android.app.IntentService {
        /**
         * Last icon shown, kept so updateStatus changes only the text and leaves the current stage
         * icon in place.
         */
        private int iconResId = R.drawable.ic_file_download_white_24dp;

        public OSWakefulService() {
            super("OSWakefulService");
        }

        /**
         * Posts the foreground notification before the base class queues the intent, which a
         * service started with startForegroundService must do soon after starting.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            updateStatus(R.string.notif_connection_title);
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Text-only update, reusing the stored icon.
         */
        public void updateStatus(int statusTextResId) {
            showForegroundNotification(iconResId, statusTextResId);
        }

        /**
         * Rebuilds the ongoing, non-cancelling notification with an indeterminate progress bar on
         * the data channel; the title is fixed and only the text and icon vary.
         */
        public void showForegroundNotification(int iconResId, int statusTextResId) {
            this.iconResId = iconResId;

            Resources res = getResources();

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "channel_data_in")
                    .setSmallIcon(iconResId)
                    .setContentTitle(res.getString(R.string.notif_connection_title))
                    .setContentText(res.getString(statusTextResId))
                    .setProgress(0, 0, true)
                    .setAutoCancel(false)
                    .setOngoing(true);

            // The same notification id on every call, so each call replaces the notification from
            // the previous one instead of adding another.
            startForeground(4001, notification.build());
        }

        /**
         * Runs on the IntentService worker thread, so doWork's Bluetooth and network calls stay
         * off the main thread.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                try {
                    // The finally below releases the receiver's wake lock even when doWork throws.
                    InverterConnection.getInstance().doWork(intent, this);
                } finally {
                    // Release the wake lock taken when the service was started
                    OSWakefulReceiver.releaseReceiverWakeLock(intent);
                }
            }
        }
    }

    /**
     * Starts the service with no alarm time, so doWork sweeps the slots, runs due and immediate
     * actions and arms the next alarm.
     */
    public void startWakefulService() {
        OSWakefulReceiver.startAlarmService(context, null);
    }

    /**
     * One wall-clock instant in the alarm map, together with its PendingIntents. fired records
     * that an alarm for this instant was delivered, so doWork can tell an alarm that came before
     * its time and arm it again.
     */
    private class AlarmSlot implements Comparable {
        private PendingIntent alarmIntent = null;
        private PendingIntent alarmClockIntent = null;
        private boolean fired = false;

        private final GregorianCalendar time;
        /**
         * Clones the time, so later changes to the action's calendar cannot move a key already
         * stored in the TreeMap.
         */
        private AlarmSlot(GregorianCalendar time) { this.time = (GregorianCalendar) time.clone(); }

        @Override
        public int compareTo(Object o) { return compareTime((AlarmSlot)o); }

        public int compareTime(AlarmSlot a) { return time.compareTo(a.time); }

        /**
         * Called from doWork under the scheduler lock; the method itself is also synchronized on
         * the slot, like schedule and cancel.
         */
        private synchronized void markFired() { fired = true; }
        private synchronized boolean hasFired() { return fired; }

        /**
         * Sets the alarm once per slot: a non-null alarmIntent means it is already set and the
         * call does nothing. cancel clears alarmIntent, which is what lets doWork re-arm a slot
         * that fired early.
         */
        private synchronized void schedule(Set<InverterAction> actions) {
            if (alarmIntent == null) {
                Intent i = new Intent(context, OSWakefulReceiver.class);
                // The action name carries the time in milliseconds, so intents for different slots
                // are different and one slot's PendingIntent does not take over another's.
                i.setAction(context.getPackageName() + "_" + time.getTimeInMillis());
                i.putExtra("os_alarm_time", time);

                alarmIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
                alarmClockIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

                // With alarm clock support, the loop sets at most one exact alarm and at most one
                // alarm clock per slot. A slot holding both kinds of action gets both.
                if (VersionUtils.supportsAlarmClock()) {
                    boolean alarmSet = false;
                    boolean alarmClockSet = false;

                    // Scans the slot's actions so the first exact-alarm action sets setExact and
                    // the first non-exact one sets the alarm clock; later actions of the same kind
                    // add nothing.
                    for (InverterAction action: actions) {
                        if (action.usesExactAlarm() && !alarmSet) {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent);
                            alarmSet = true;
                        }

                        if (!action.usesExactAlarm() && !alarmClockSet) {
                            Collection<InverterEntity> actionInverters = action.getInverters();
                            Intent viewIntent;

                            // An action over zero or several inverters opens the systems list in
                            // preferences; one over exactly one inverter opens that inverter's
                            // system screen.
                            if (actionInverters.isEmpty() || actionInverters.size() > 1) {
                                viewIntent = new Intent(context, OSPreferencesActivity.class);
                                viewIntent.putExtra(":android:show_fragment", SystemsFragment.class.getName());
                                viewIntent.putExtra(":android:show_fragment_title", R.string.preferences_system_prefs);
                            } else {
                                viewIntent = new Intent(context, SystemActivity.class);
                                viewIntent.putExtra("inverter_entity", (Serializable) actionInverters.iterator().next());
                            }

                            // FLAG_CANCEL_CURRENT replaces any earlier activity PendingIntent
                            // matching this one, so the alarm clock opens the screen with this
                            // slot's extras.
                            PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                            // The alarm clock info carries the trigger time and the screen the
                            // system shows for the upcoming alarm.
                            AlarmManager.AlarmClockInfo alarmClock = new AlarmManager.AlarmClockInfo(time.getTimeInMillis(), viewPendingIntent);
                            alarmManager.setAlarmClock(alarmClock, alarmClockIntent);
                            alarmClockSet = true;
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= 19) {
                    // Without alarm clock support, API 19 and later use setExact, since set may be
                    // deferred from that level on; older levels use set, which fires at the given
                    // time.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), alarmIntent);
                }
                // A newly armed slot starts unfired, so an earlier early delivery does not count
                // against the new alarm.
                fired = false;
                Log.i("setAlarm", "Alarm set for " + time.getTime().toString());
            }
        }

        /**
         * Cancels both alarms. Only alarmIntent is reset to null, and that is the field schedule
         * checks before arming again.
         */
        private synchronized void cancel() {
            if (alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
                Log.i("cancelAlarm", "Alarm cancelled for " + time.getTime().toString());
            }
            // Reset whether or not an alarm was set, so the next schedule call always arms.
            alarmIntent = null;

            if (alarmClockIntent != null) {
                alarmManager.cancel(alarmClockIntent);
                Log.i("cancelAlarm", "Alarm clock cancelled for " + time.getTime().toString());
            }
        }
    }

    /**
     * Installer if any action still in the batch asks for it, else User; actions at User,
     * Installer and User give Installer. batch.actions shrinks as resolveTypes removes satisfied
     * actions, so calls made later in a run can see fewer actions.
     */
    private AccessLevel getUserGroup(UpdateBatch batch) {
        for (InverterAction action: batch.actions) {
            if (action.getAccessLevel() == AccessLevel.Installer)
                return AccessLevel.Installer;
        }
        return AccessLevel.User;
    }

    /**
     * Builds the ConnectionConfig for one Bluetooth inverter from its record, the batch access
     * level and shared preferences. Each call also counts down the trace allowance stored in
     * preferences, so calling it changes preference state even when no connection follows.
     */
    private ConnectionConfig createConnection(UpdateBatch batch, final InverterEntity inverter) {
        boolean traceReport = false;
        OSApplication app = (OSApplication) context.getApplicationContext();
        // Lets the application prepare before the connection class named below is used.
        app.prepareConnection();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        ConnectionConfig connectionConfig = new ConnectionConfig();
        connectionConfig.setAddress(inverter.getAddress());
        connectionConfig.setConnectionClass(OSConnection.class);
        connectionConfig.setSyncTime(inverter.isSyncInverterTime());
        connectionConfig.setRetryCount(0);
        connectionConfig.setRetryDelay(0);
        connectionConfig.setAutoReconnect(true);
        connectionConfig.setMultipleInverterSupport(inverter.isMultipleInverterSupport());

        // Read from the batch as it stands now, after the local pass may already have removed
        // satisfied actions.
        AccessLevel accessLevel = getUserGroup(batch);
        connectionConfig.setUserLevel(accessLevel);

        // User level takes the inverter's user password and Installer its installer password, each
        // with a fixed default when none is stored.
        String password;
        if (accessLevel == AccessLevel.User) {
            password = inverter.getPassword();
            if (password == null) password = "0000";
        } else {
            password = inverter.getInstallerPassword();
            if (password == null) password = "1111";
        }
        connectionConfig.setPassword(password);

        // Falls back to the JVM default when the configuration has no locale; the language goes
        // both to the connection and to the shared Localization.
        Locale current = context.getResources().getConfiguration().locale;
        if (current == null)
            current = Locale.getDefault();

        // Both the connection and the shared Localization get the same language code.
        connectionConfig.setLanguage(current.getLanguage());
        Localization.setLanguage(current.getLanguage());
        // The preference is inverted: with it unset, the connection stops on a checksum error.
        connectionConfig.setStopOnChecksumError(!p.getBoolean("os.continue_after_checksum", false));
        connectionConfig.setAverageMissingData(p.getBoolean("os.average_missing_data", false));

        // Remote and local trace counts are compared per call. The remote count comes from the
        // application for this inverter address; the local one is the last remote count saved
        // here.
        int alwaysReportLocalConfigCount = p.getInt("os.always_report_connection_traces_remote", 0);
        int alwaysReportRemoteConfigCount = app.getRemoteTraceReportCount(inverter.getAddress());

        // A higher remote count turns always-report on and clears the countdown. Example: saved 2,
        // remote 3 gives saved 3, always-report true and no countdown key, so the next block
        // starts again from its default.
        if (alwaysReportRemoteConfigCount > alwaysReportLocalConfigCount) {
            Log.d("InverterConnection", "os.always_report_connection_traces set by remote. alwaysReportRemoteConfigCount > alwaysReportLocalConfigCount = " + alwaysReportRemoteConfigCount + " > " + alwaysReportLocalConfigCount);
            p.edit().
                    putInt("os.always_report_connection_traces_remote", alwaysReportRemoteConfigCount).
                    putBoolean("os.always_report_connection_traces", true).
                    remove("os.connection_traces_reported").
                    commit();
        }

        // Always-report is read before the countdown changes, so the connection that uses up the
        // last step still reports.
        boolean alwaysReport = p.getBoolean("os.always_report_connection_traces", false);
        if (alwaysReport) {
            // The countdown defaults to 5 and loses one per connection. Tracing from no key: 5
            // becomes 4, then 3, 2, 1, and on the fifth connection 0 turns always-report off and
            // removes the key, so five connections report.
            int perpetrationCount = p.getInt("os.connection_traces_reported", 5);
            perpetrationCount--;
            SharedPreferences.Editor sed = p.edit();

            // At zero both keys are cleared, and the next remote increase starts a fresh
            // countdown.
            if (perpetrationCount <= 0) {
                sed.putBoolean("os.always_report_connection_traces", false);
                sed.remove("os.connection_traces_reported");
            } else {
                sed.putInt("os.connection_traces_reported", perpetrationCount);
            }
            sed.commit();
        }
        // Traces are reported when the user's own preference is on or the countdown is still
        // running.
        traceReport = p.getBoolean("os.report_connection_traces", false) || alwaysReport;

        connectionConfig.setReportTraces(traceReport);
        connectionConfig.setAlwaysReportTraces(alwaysReport);

        return connectionConfig;
    }

    /**
     * Handles one service intent. It marks the slot fired by the alarm, sweeps the slots for due
     * or moved actions, arms the next alarm and drains the immediate queue. The due actions then
     * run through the three source passes, results are stored and broadcast, and every action is
     * advanced and rescheduled. The outer catch turns any failure into failure broadcasts, and the
     * finally block always sends the complete broadcast.
     */
    private void doWork(Intent intent, OSWakefulService service) {
        DatabaseHelper helper = null;

        // Marks the slot whose time equals the alarm's. A slot marked fired that is still in the
        // future is re-armed below as an early alarm.
        if (intent.hasExtra("os_alarm_time")) {
            GregorianCalendar alarmTime = (GregorianCalendar) intent.getExtras().get("os_alarm_time");
            if (alarmTime != null) {
                synchronized (InverterConnection.this) {
                    // Compares calendars, not slot objects, so the calendar read from the intent
                    // matches the slot's cloned time.
                    for (AlarmSlot slot : alarms.keySet()) {
                        if (slot.time.compareTo(alarmTime) == 0)
                            slot.markFired();
                    }
                }
            }
        }

        // Actions taken for this run. Once the batch is built, this same list is the batch's
        // action list and loses each action as it becomes satisfied.
        ArrayList<InverterAction> runActions = new ArrayList<InverterAction>();
        // Time the Bluetooth pass began. It is null if the run fails earlier, and broadcasts then
        // omit the started-time extra.
        GregorianCalendar f_start = null;

        try {
            // Released in the outermost finally block whenever it was obtained, including the
            // early return below.
            helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            Dao<InverterEntity, Integer> inverterDao = helper.getInverterEntityDao();
            // With no inverter records, only the immediate queue gets the no-connection message;
            // scheduled slots stay untouched. Returning here still runs the outer finally block.
            if (inverterDao.queryForAll().isEmpty()) {
                String errorMessage = context.getResources().getString(R.string.no_inverter_connection);
                completeWithMessage(errorMessage);
                return;
            }

            // Actions pulled from their slots because their run time moved or they are not ready;
            // they are put back in the finally block after the run.
            ArrayList<InverterAction> reschedActions = new ArrayList<InverterAction>();

            // Under the scheduler lock, each slot keeps only actions whose run time still equals
            // the slot time and whose inverters are in daylight at that time. Actions with no run
            // time leave the schedule, and the rest move to reschedActions.
            synchronized (InverterConnection.this) {
                Iterator<AlarmSlot> slotIterator = alarms.keySet().iterator();
                while (slotIterator.hasNext()) {
                    AlarmSlot slot = slotIterator.next();
                    Iterator<InverterAction> aI = alarms.get(slot).iterator();
                    while (aI.hasNext()) {
                        InverterAction action = aI.next();
                        GregorianCalendar alarmTime = action.getNextRunTime();

                        // A null run time means the action no longer wants a scheduled run; it is
                        // dropped and marked unscheduled, not queued to run at once.
                        if (alarmTime == null) {
                            aI.remove();
                            action.setScheduled(false);
                            continue;
                        }

                        // Such an action stays in place, so a slot whose actions did not change
                        // keeps its alarm.
                        if (alarmTime.compareTo(slot.time) == 0 && isReadyToRun(action))
                            continue;

                        //Run time moved or action not ready - reschedule it after this run
                        aI.remove();
                        // Kept aside so the finally block can skip it forward and schedule it
                        // again whatever happens to this run.
                        reschedActions.add(action);
                    }
                    // An emptied slot is removed and its alarm cancelled, so no alarm fires for a
                    // slot with nothing to run.
                    if (alarms.get(slot).isEmpty()) {
                        slotIterator.remove();
                        slot.cancel();
                    }
                }

                // Slots at or before now are due: their actions join this run and their alarms are
                // cancelled. A future slot marked fired got its alarm early, so it is cancelled
                // and armed again for its own time.
                GregorianCalendar f_now = new GregorianCalendar();
                Iterator<AlarmSlot> i = alarms.keySet().iterator();
                while (i.hasNext()) {
                    AlarmSlot slot = i.next();
                    Set<InverterAction> actions = alarms.get(slot);
                    // Example: slot 10:00:00.000 and now 10:00:00.250 give -250, which is due; a
                    // slot one second ahead gives 1000 and waits.
                    if (slot.time.getTimeInMillis() - f_now.getTimeInMillis() <= 0) {
                        runActions.addAll(alarms.get(slot));
                        i.remove();
                        slot.cancel();
                        continue;
                    }
                    // Only slots still in the future reach here, so fired means the system
                    // delivered this slot's alarm before its time.
                    if (slot.hasFired()) {
                        Log.e("doWork", "Alarm fired too early. Rescheduling alarm.");

                        slot.cancel();
                        slot.schedule(actions);
                    }
                }

                // Only when nothing runs now is the earliest remaining slot armed. A run is always
                // followed by a rescheduling or a service restart, and that later pass arms the
                // earliest slot. schedule does nothing if the slot is already armed.
                if (immediateQueue.isEmpty() && runActions.isEmpty() && !alarms.isEmpty()) {
                    AlarmSlot firstSlot = alarms.firstKey();
                    firstSlot.schedule(alarms.get(firstSlot));
                }

                // The immediate queue is drained in the same locked block. An action queued after
                // this point waits for the next service intent, which scheduleAction sends.
                runActions.addAll(immediateQueue);
                immediateQueue.clear();
            }

            try {
                if (!runActions.isEmpty()) {
                    // One started broadcast per action; for immediate actions it repeats the one
                    // sent when they were queued.
                    for (InverterAction action : runActions) {
                        Intent dataStart = new Intent("inverter_data_started");
                        dataStart.putExtra("inverter_data_updated_id", action.getId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(dataStart);
                    }

                    OSApplication app = (OSApplication) context.getApplicationContext();
                    // Shared with the batch as its actionInverters map: each satisfied action maps
                    // to the inverters that satisfied it.
                    final Map<InverterAction, List<InverterEntity>> updatedActions = new HashMap<InverterAction, List<InverterEntity>>();

                    try {
                        // The batch keeps runActions itself as its action list, and resolveTypes
                        // removes an action once all its inverters are satisfied. After the passes
                        // runActions holds only actions still lacking data, which the error checks
                        // and rescheduling below rely on.
                        UpdateBatch batch = new UpdateBatch(helper, runActions, updatedActions);

                        // Request status
                        Exception exception = null;
                        // Millisecond timestamps for the start and end lines of the debug log.
                        final SimpleDateFormat ddfmt = new SimpleDateFormat("dd/MM HH:mm:ss.S");

                        try {
                            // A fresh log per run, written by every pass and included in each
                            // success or failure broadcast.
                            this.debugLog = new StringBuilder();
                            this.debugLog.append("data start: ").append(ddfmt.format(new Date())).append(lineSeparator);

                            for (UpdateBatch.InverterEntry entry : batch.getEntries()) {
                                this.debugLog.append("inverter id: ").append(entry.inverter.getId()).append(lineSeparator);
                            }

                            // Local data first: cached records narrow the windows, so the
                            // Bluetooth and PVOutput passes fetch only what the database lacks.
                            recordLocalData(batch, helper);

                            // Stamped after the local pass and sent as the started time in the
                            // broadcasts.
                            f_start = new GregorianCalendar();
                            updateInverters(batch, helper, f_start, service);
                            // PVOutput comes last and fetches only what neither the database nor
                            // the inverter has already supplied.
                            updatePvOutput(batch, service);

                            // The final resolve with refresh lets an archive count once any source
                            // was asked for it or cached records exist, even if its window still
                            // has a gap.
                            for (UpdateBatch.InverterEntry entry : batch.getEntries()) {
                                entry.resolveTypes(true);
                            }
                        } catch (FlaggedException e) {
                            // The failure is kept, not thrown, so data learned so far is still
                            // stored and broadcast; it is rethrown below only for an inverter with
                            // data still pending.
                            exception = e;
                            if (FlaggedException.getEnabled())
                                new com.workplacesystems.utilsj.UtilsjException(e);
                        } catch (Exception e) {
                            // Any other exception is also kept; the UtilsjException built from it
                            // is not thrown, so the run continues to the store step.
                            exception = e;
                            new com.workplacesystems.utilsj.UtilsjException(e);
                        } finally {
                            // Restores the plain title text after the stage notifications, whether
                            // or not the passes threw.
                            showDefaultNotification(service);
                        }

                        // Written even after a failure; debugLog was set at the start of the try
                        // block above.
                        this.debugLog.append("data end: ").append(ddfmt.format(new Date()));

                        // Store what was learned about each inverter
                        try {
                            // Writes what this run learned to a fresh database copy of each
                            // inverter, and updates the row only when a field actually changed.
                            for (UpdateBatch.InverterEntry entry : batch.getEntries()) {
                                InverterEntity dbEntity = inverterDao.queryForSameId(entry.inverter);
                                if (dbEntity != null) {
                                    boolean entityDirty = false;

                                    // Keeps the earliest PVOutput date found; example: stored day
                                    // 10 and found day 3 gives day 3, while found day 12 leaves
                                    // day 10.
                                    if (entry.queuedTime != null) {
                                        if (dbEntity.getPvoEarliestDate() == null || entry.queuedTime.getTime().before(dbEntity.getPvoEarliestDate())) {
                                            dbEntity.setPvoEarliestDate(entry.queuedTime.getTime());
                                            entityDirty = true;
                                        }
                                    }

                                    // Earliest archive dates move back only for actions this
                                    // inverter satisfied and only for archives a source was
                                    // actually asked for, so an archive never fetched does not
                                    // claim coverage.
                                    for (InverterAction action : batch.actionInverters.keySet()) {
                                        if (batch.actionInverters.get(action).contains(dbEntity)) {
                                            if (entry.dayArchiveRequested && action.getDataTypes().contains(DataFlag.DayArchiveData)) {
                                                GregorianCalendar earliestDayTime = action.getDayStart(dbEntity);
                                                if (dbEntity.getEarliestDayDate() == null) {
                                                    dbEntity.setEarliestDayDate(earliestDayTime.getTime());
                                                    entityDirty = true;
                                                } else if (earliestDayTime != null && earliestDayTime.getTime().before(dbEntity.getEarliestDayDate())) {
                                                    dbEntity.setEarliestDayDate(earliestDayTime.getTime());
                                                    entityDirty = true;
                                                }
                                            }

                                            if (entry.monthArchiveRequested && action.getDataTypes().contains(DataFlag.MonthArchiveData)) {
                                                GregorianCalendar earliestMonthTime = action.getMonthStart(dbEntity);
                                                if (dbEntity.getEarliestMonthDate() == null || (earliestMonthTime != null && earliestMonthTime.getTime().before(dbEntity.getEarliestMonthDate()))) {
                                                    dbEntity.setEarliestMonthDate(earliestMonthTime.getTime());
                                                    entityDirty = true;
                                                }
                                            }

                                            if (entry.eventArchiveRequested && action.getDataTypes().contains(DataFlag.EventMonthData)) {
                                                GregorianCalendar earliestEventTime = action.getEventStart(dbEntity);
                                                if (dbEntity.getEarliestEventDate() == null || (earliestEventTime != null && earliestEventTime.getTime().before(dbEntity.getEarliestEventDate()))) {
                                                    dbEntity.setEarliestEventDate(earliestEventTime.getTime());
                                                    entityDirty = true;
                                                }
                                            }
                                        }
                                    }

                                    // Uses the device location cached for this inverter's key, if
                                    // any.
                                    Location location = getLocations().get(dbEntity.getAddress());
                                    if (location != null) {
                                        // A device location replaces the stored one when the
                                        // coordinates differ and it is more accurate or no
                                        // accuracy is stored (zero or less). Example: stored 50 m
                                        // and new 20 m replaces it; new 80 m keeps the stored one.
                                        if ((dbEntity.getLatitude() != location.getLatitude() || dbEntity.getLongitude() != location.getLongitude()) && (dbEntity.getLocationAccuracy() <= 0 || location.getAccuracy() < dbEntity.getLocationAccuracy())) {
                                            dbEntity.setLatitude(location.getLatitude());
                                            dbEntity.setLongitude(location.getLongitude());
                                            dbEntity.setLocationProvider(location.getProvider());
                                            dbEntity.setLocationAccuracy(location.getAccuracy());

                                            entityDirty = true;
                                        }
                                    }

                                    // Only populated when the PVOutput pass read system info for
                                    // this inverter.
                                    if (entry.connection.hasPvoInfo()) {
                                        // Coordinates from PVOutput are copied only to inverters
                                        // without a Bluetooth address, so an inverter reached over
                                        // Bluetooth keeps its device or manual location.
                                        if ((dbEntity.getAddress() == null || dbEntity.getAddress().trim().equals("")) && (dbEntity.getLatitude() != entry.connection.getLatitude() || dbEntity.getLongitude() != entry.connection.getLongitude())) {
                                            dbEntity.setLatitude(entry.connection.getLatitude());
                                            dbEntity.setLongitude(entry.connection.getLongitude());

                                            entityDirty = true;
                                        }

                                        if ((dbEntity.getPvoName() == null && entry.connection.getPvoName() != null) || !dbEntity.getPvoName().equals(entry.connection.getPvoName())) {
                                            dbEntity.setPvoName(entry.connection.getPvoName());
                                            entityDirty = true;
                                        }

                                        if ((dbEntity.getPvoType() == null && entry.connection.getPvoType() != null) || !dbEntity.getPvoType().equals(entry.connection.getPvoType())) {
                                            dbEntity.setPvoType(entry.connection.getPvoType());
                                            entityDirty = true;
                                        }

                                        // The status interval read from PVOutput system info is
                                        // kept on the record whenever it differs.
                                        if (dbEntity.getStatusInterval() != entry.connection.getStatusInterval()) {
                                            dbEntity.setStatusInterval(entry.connection.getStatusInterval());
                                            entityDirty = true;
                                        }
                                    }

                                    // One update per inverter covering all changed fields;
                                    // unchanged records are not written.
                                    if (entityDirty)
                                        inverterDao.update(dbEntity);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while storing is thrown on, so this run ends in the outer
                            // failure handling.
                            throw new com.workplacesystems.utilsj.UtilsjException(e);
                        }

                        // Success broadcasts go only to actions satisfied on every one of their
                        // inverters, one broadcast per inverter carrying that inverter's history.
                        for (InverterAction action : batch.actionInverters.keySet()) {
                            // Partly satisfied actions get no success broadcast; a failure
                            // broadcast reaches them only if they remain in runActions.
                            if (!batch.actionInverters.get(action).containsAll(action.getInverters()))
                                continue;

                            // A null inverter in an action's list is skipped rather than looked up
                            // in the batch.
                            for (InverterEntity inverter : action.getInverters()) {
                                if (inverter != null) {
                                    UpdateBatch.InverterEntry entry = batch.getEntry(inverter);

                                    Intent data = new Intent("inverter_data_updated");
                                    data.putExtra("inverter_data_updated_id", action.getId());
                                    data.putExtra("inverter_data", entry.connection);
                                    data.putExtra("inverter_entity", entry.inverter);
                                    if (f_start != null)
                                        data.putExtra("inverter_data_started_time", f_start.getTimeInMillis());
                                    data.putExtra("inverter_data_success", true);
                                    data.putExtra("inverter_data_custom", action.getCustomData());
                                    data.putExtra("inverter_data_debug", this.debugLog == null ? null : this.debugLog.toString());

                                    // Adds wake locks only for actions that ask for them; the
                                    // receiver has to release them by the ids in the intent.
                                    attachWakeLocks(action, data);

                                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(data);
                                }
                            }
                        }

                        // Process errors
                        for (UpdateBatch.InverterEntry entry : batch.getEntries()) {
                            // An inverter with data still pending turns its own recorded error,
                            // checked first, or else the pass-level exception into the failure of
                            // this run.
                            if (entry.hasPendingData() && entry.error != null)
                                throw entry.error;
                            // The pass-level exception counts only when some inverter still has
                            // pending data; otherwise the data already in hand is enough.
                            if (entry.hasPendingData() && exception != null)
                                throw exception;
                        }

                        // Any action left in batch.actions lacked data without a recorded error,
                        // so the run fails with connection_error; the outer catch maps that name
                        // to a string resource and sends failures to exactly those actions.
                        if (!batch.actions.isEmpty())
                            throw new FlaggedException("connection_error");
                    } finally {
                        // True whenever this run had work. It becomes false once any action is
                        // rescheduled, because scheduleAction then starts the service itself.
                        boolean restartService = !runActions.isEmpty() || !updatedActions.isEmpty();
                        try {
                            // Fully satisfied actions advance with skipRun and are rescheduled or
                            // unscheduled. Actions satisfied on only some inverters are left to
                            // the runActions loop below.
                            for (InverterAction action : updatedActions.keySet()) {
                                // containsAll over the action's own inverter list; an action whose
                                // inverters were partly skipped at night fails this test.
                                if (updatedActions.get(action).containsAll(action.getInverters())) {
                                    action.skipRun();

                                    // rescheduled true bypasses the early return for actions still
                                    // flagged as scheduled.
                                    if (action.getNextRunTime() != null) {
                                        scheduleAction(action, true);
                                        restartService = false;
                                    } else {
                                        action.setScheduled(false);
                                    }
                                }
                            }

                            // Actions still in runActions go through completeRun, which runs
                            // performAction. A null run time afterwards drops the action instead
                            // of queuing it for an immediate rerun.
                            for (InverterAction action : runActions) {
                                action.completeRun();

                                // Same rule as above: a run time reschedules the action, and its
                                // absence clears the scheduled flag.
                                if (action.getNextRunTime() != null) {
                                    scheduleAction(action, true);
                                    restartService = false;
                                } else {
                                    action.setScheduled(false);
                                }
                            }
                        } finally {
                            // When nothing was rescheduled, the service starts again so the next
                            // doWork arms the earliest remaining slot and runs anything queued
                            // meanwhile.
                            showDefaultNotification(service);
                            if (restartService)
                                startWakefulService();
                        }
                    }
                }
            } finally {
                // Runs even when the run failed, so actions pulled from their slots are never lost
                // from the schedule by an exception.
                for (InverterAction action : reschedActions) {
                    // An action whose next run is counted from now (the live view) moves on by
                    // less than a second per step and never reaches daylight: it leaves the
                    // schedule until it is queued again.
                    GregorianCalendar previous = null;
                    // Example: an action stepping 15 minutes from 20:00 is skipped to the first
                    // step at which all its inverters are in daylight; steps of at least a second
                    // keep the loop going.
                    while (action.getNextRunTime() != null && !isReadyToRun(action) && (previous == null || action.getNextRunTime().getTimeInMillis() - previous.getTimeInMillis() >= 1000)) {
                        previous = (GregorianCalendar) action.getNextRunTime().clone();
                        action.skipRun();
                    }

                    // Scheduled again only if it has a run time in daylight; otherwise it is
                    // marked unscheduled and waits for a new queueAction.
                    if (action.getNextRunTime() != null && isReadyToRun(action))
                        scheduleAction(action, true);
                    else
                        action.setScheduled(false);
                }
            }
        } catch (FlaggedException | SolarException e) {
            // Default text if no string resource matches the message name.
            String errorMessage = e.getLocalizedMessage();
            try {
                Resources res = context.getResources();
                // The message is used as a string resource name, so names such as connection_error
                // appear localized. When none matches, getIdentifier returns 0, getString throws,
                // and the localized message above stays.
                errorMessage = res.getString(res.getIdentifier(e.getMessage(), "string", context.getPackageName()));
            } catch (Exception ignored) {
            }

            // By now runActions holds only actions the batch did not satisfy, or every due action
            // if the failure came before the batch resolved anything.
            broadcastResults(runActions, errorMessage, f_start);
        } catch (Exception e) {
            // Unexpected failures reach the same actions, with a null message, so listeners still
            // hear the run has ended.
            new com.workplacesystems.utilsj.UtilsjException(e);
            broadcastResults(runActions, null, f_start);
        } finally {
            // Sent after every run, including the early return with no inverters.
            Intent dataFinish = new Intent("inverter_data_complete");
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(dataFinish);
            // Paired with the getHelper call at the start of the run; skipped if that call never
            // returned.
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    /**
     * State of one run: the actions still unsatisfied, the map of satisfied actions to inverters,
     * and one InverterEntry per involved inverter keyed by its database record. Every pass and
     * every resolveTypes call reads and changes these collections, so the order local, inverter,
     * PVOutput, then final refresh decides what each pass still fetches.
     */
    private class UpdateBatch {
        /**
         * Creation time of the batch. It serves as now for the daytime filter, the day-window
         * cutoff, and the age rules in isPvoOutdated.
         */
        private final GregorianCalendar f_start = new GregorianCalendar();
        /**
         * Keyed by the fresh database copy of each inverter loaded in the constructor.
         */
        private final HashMap<InverterEntity, InverterEntry> entries = new HashMap<InverterEntity, InverterEntry>();
        /**
         * Set by computeLastRun of whichever entry ran it last. Output days on the same day as
         * this time are stored as not final.
         */
        private GregorianCalendar lastRunTime = null;
        /**
         * The same list object as doWork's runActions; resolveTypes removes satisfied actions from
         * it.
         */
        private final List<InverterAction> actions;
        /**
         * The same map object as doWork's updatedActions; resolveTypes adds each satisfied
         * inverter to its action's list.
         */
        private final Map<InverterAction, List<InverterEntity>> actionInverters;

        /**
         * Per-inverter progress within the batch: the collected history, which archives and labels
         * a source was asked for, the first error, and the earliest PVOutput day found.
         */
        private class InverterEntry {
            /**
             * Earliest day with PVOutput output, found by updatePvOutput and written to the record
             * by doWork when earlier than the stored date.
             */
            private GregorianCalendar queuedTime;
            /**
             * Set once a source was asked for an archive, or a source window found it already
             * covered. With refresh, resolveTypes then accepts the archive even if its window
             * still shows a gap.
             */
            private boolean dayArchiveRequested = false;
            private boolean monthArchiveRequested = false;
            private boolean eventArchiveRequested = false;
            /**
             * Set by the local pass for TypeLabel and SoftwareVersion, which resolveTypes then
             * accepts without a value in the history.
             */
            private boolean typeLabelRequested = false;
            private boolean softwareVersionRequested = false;
            /**
             * Only the first error is kept; recordError ignores later ones.
             */
            private Exception error = null;
            private final InverterEntity inverter;
            /**
             * Collects the readings, statuses, outputs and events for this inverter; it is sent
             * whole in the success broadcast.
             */
            private final InverterHistory connection;

            private InverterEntry(InverterEntity inverter) {
                this.inverter = inverter;
                this.connection = new InverterHistory(inverter, f_start);

                // Seeds the location cache from the stored or manual location without asking the
                // device; a live device request happens only after a Bluetooth connection
                // succeeds.
                if (!locatingAddresses.contains(getLocationKey(inverter))) {
                    requestLocation(inverter, false);
                }
            }

            private void setData(InverterData data) {
                connection.addData(data);
            }

            /**
             * Keeps the first error, so a later secondary failure does not hide the cause.
             */
            private void recordError(Exception error) {
                if (this.error == null) this.error = error;
            }

            private void addStatuses(List<StatusEntity> statuses) { connection.addStatuses(statuses); }
            private void addOutputs(List<OutputEntity> outputs) { connection.addOutputs(outputs); }
            private void addEvents(List<EventEntity> events) { connection.addEvents(events); }

            private void setQueuedTime(GregorianCalendar queuedTime) {
                this.queuedTime = queuedTime;
            }

            private void markDayArchive() { this.dayArchiveRequested = true; }
            private void markMonthArchive() { this.monthArchiveRequested = true; }
            private void markEventArchive() { this.eventArchiveRequested = true; }
            private void markTypeLabel() { this.typeLabelRequested = true; }
            private void markSoftwareVersion() { this.softwareVersionRequested = true; }

            /**
             * Built fresh on each call, so it reflects everything the history holds at that
             * moment.
             */
            private SourceWindow getSourceWindow(InverterAction.ActionSource source) {
                return new SourceWindow(source, inverter);
            }

            /**
             * Moves actions this inverter now satisfies into actionInverters, and removes an
             * action from the batch once all its inverters are satisfied. It is called after each
             * pass with refresh false and once at the end with refresh true.
             */
            private void resolveTypes(boolean refresh) {
                // The null source counts every action involving this inverter with no
                // source-specific shifts, so its bounds are what is still missing from every
                // source; a null bound means nothing is missing.
                SourceWindow globalSourceWindow = new UpdateBatch.InverterEntry.SourceWindow(null, null);

                Iterator<InverterAction> actionIterator = actions.iterator();
                while (actionIterator.hasNext()) {
                    InverterAction action = actionIterator.next();
                    boolean actionSupported = true;

                    // Every required type must pass; a single failing type leaves the action
                    // unsatisfied for this inverter.
                    for (DataFlag flag: action.getDataTypes()) {
                        if (flag == DataFlag.DayArchiveData) {
                            if (globalSourceWindow.dayStart != null && globalSourceWindow.dayEnd != null) {
                                GregorianCalendar earliestDailyTime = action.getDayStart(inverter);
                                GregorianCalendar latestDailyTime = action.getDayEnd(inverter);
                                // A day archive passes when the history is empty or carries the
                                // type, and either refresh is set and statuses were requested or
                                // exist, or the action's range lies outside the missing window.
                                // Example: missing 12:00–14:00 and action range 08:00–11:00 passes
                                // because it ends before the gap.
                                actionSupported = actionSupported &&
                                        (!connection.isPopulated() || connection.hasDataType(flag)) &&
                                        (refresh && (dayArchiveRequested || connection.hasStatuses()) ||
                                         latestDailyTime != null && latestDailyTime.before(globalSourceWindow.dayStart) ||
                                         earliestDailyTime != null && earliestDailyTime.after(globalSourceWindow.dayEnd));
                            }
                        } else if (flag == DataFlag.MonthArchiveData) {
                            if (globalSourceWindow.monthStart != null && globalSourceWindow.monthEnd != null) {
                                GregorianCalendar earliestMonthlyTime = action.getMonthStart(inverter);
                                GregorianCalendar latestMonthlyTime = action.getMonthEnd(inverter);
                                // Same rule for month archives, using requested months or cached
                                // outputs.
                                actionSupported = actionSupported &&
                                        (!connection.isPopulated() || connection.hasDataType(flag)) &&
                                        (refresh && (monthArchiveRequested || connection.hasOutputs()) ||
                                         latestMonthlyTime != null && latestMonthlyTime.before(globalSourceWindow.monthStart) ||
                                         earliestMonthlyTime != null && earliestMonthlyTime.after(globalSourceWindow.monthEnd));
                            }
                        } else if (flag == DataFlag.EventMonthData) {
                            if (globalSourceWindow.eventStart != null && globalSourceWindow.eventEnd != null) {
                                GregorianCalendar earliestEventTime = action.getEventStart(inverter);
                                GregorianCalendar latestEventTime = action.getEventEnd(inverter);
                                // Same rule for event archives, using requested events or cached
                                // events.
                                actionSupported = actionSupported &&
                                        (!connection.isPopulated() || connection.hasDataType(flag)) &&
                                        (refresh && (eventArchiveRequested || connection.hasEvents()) ||
                                         latestEventTime != null && latestEventTime.before(globalSourceWindow.eventStart) ||
                                         earliestEventTime != null && earliestEventTime.after(globalSourceWindow.eventEnd));
                            }
                        } else if (flag == DataFlag.TypeLabel) {
                            // A type label counts if the local pass marked it or the history holds
                            // one.
                            actionSupported = actionSupported && (typeLabelRequested || connection.hasDataType(flag));
                        } else if (flag == DataFlag.SoftwareVersion) {
                            actionSupported = actionSupported && (softwareVersionRequested || connection.hasDataType(flag));
                        } else {
                            // Every other type needs a value in the history.
                            actionSupported = actionSupported && connection.hasDataType(flag);
                        }
                    }

                    // The inverter is added to the action's list; the list is created on first
                    // use.
                    if (actionSupported) {
                        List<InverterEntity> actionInverters = UpdateBatch.this.actionInverters.get(action);
                        if (actionInverters == null) {
                            actionInverters = new ArrayList<InverterEntity>();
                            UpdateBatch.this.actionInverters.put(action, actionInverters);
                        }
                        actionInverters.add(inverter);

                        // Example: an action over inverters A and B maps to A alone after A's
                        // resolve, and leaves the batch when B is added; removing through the
                        // iterator also takes it out of runActions.
                        if (actionInverters.containsAll(action.getInverters())) {
                            actionIterator.remove();
                        }
                    }
                }
            }

            /**
             * Stores the result on the batch, not the entry, so it holds the value of whichever
             * entry computed it last.
             */
            private void computeLastRun() {
                lastRunTime = AbstractFragment.getLastUpdateTime(context, inverter, connection);
            }

            /**
             * True when any action still in the batch asks for a type that the global window still
             * lists as missing for this inverter.
             */
            private boolean hasPendingData() {
                SourceWindow globalSourceWindow = new UpdateBatch.InverterEntry.SourceWindow(null, null);

                for (InverterAction action: actions) {
                    for (DataFlag flag: action.getDataTypes()) {
                        if (globalSourceWindow.types.contains(flag)) {
                            return true;
                        }
                    }
                }

                return false;
            }

            /**
             * What one source still has to fetch for this inverter: data types and, for archives,
             * day, month and event ranges. Built from the actions involving the inverter, then cut
             * back by what the history holds. An archive whose range closes up is removed from the
             * types and, for the Inverter and PVOutput sources, marked requested.
             */
            private class SourceWindow {
                private GregorianCalendar dayStart = null;
                private GregorianCalendar dayEnd = null;
                private GregorianCalendar monthStart = null;
                private GregorianCalendar monthEnd = null;
                private GregorianCalendar eventStart = null;
                private GregorianCalendar eventEnd = null;
                private ArrayList<DataFlag> types = new ArrayList<DataFlag>();

                /**
                 * tracked is read only to clamp PVOutput starts to its earliest PVOutput date; the
                 * actions are matched against the entry's own inverter.
                 */
                private SourceWindow(InverterAction.ActionSource source, InverterEntity tracked) {
                    // Includes actions still in the batch and actions already satisfied, so ranges
                    // they need stay in the window while other actions are still running.
                    List<InverterAction> supportedActions = new ArrayList<InverterAction>();
                    for (InverterAction action: UpdateBatch.this.actions) {
                        if (action.getInverters().contains(inverter))
                            supportedActions.add(action);
                    }
                    for (InverterAction action: UpdateBatch.this.actionInverters.keySet()) {
                        if (action.getInverters().contains(inverter))
                            supportedActions.add(action);
                    }

                    for (InverterAction action: supportedActions) {
                        // A null source takes every action; a named source takes only actions
                        // listing it.
                        if (source != null && !action.getSources().contains(source))
                            continue;

                        // Optional types are fetched like required ones, but only the required
                        // ones decide satisfaction.
                        ArrayList<DataFlag> actionFlags = new ArrayList<DataFlag>();
                        actionFlags.addAll(action.getOptionalDataTypes());
                        actionFlags.addAll(action.getDataTypes());

                        for (DataFlag flag: actionFlags) {
                            if (!types.contains(flag))
                                types.add(flag);

                            // The day window is the union of the actions' ranges; example:
                            // 08:00–12:00 and 10:00–16:00 give 08:00–16:00.
                            if (flag == DataFlag.DayArchiveData) {
                                GregorianCalendar earliestDailyTime = action.getDayStart(inverter);
                                GregorianCalendar latestDailyTime = action.getDayEnd(inverter);

                                if (earliestDailyTime != null) {
                                    // For every source except Inverter, the global window
                                    // included, the start moves 5 minutes later; in the example
                                    // above the start becomes 08:05.
                                    if (source != InverterAction.ActionSource.Inverter)
                                        earliestDailyTime.add(Calendar.MINUTE, 5);

                                    if (dayStart == null) {
                                        dayStart = earliestDailyTime;
                                    } else {
                                        dayStart = earliestDailyTime.before(dayStart)? earliestDailyTime: dayStart;
                                    }
                                }

                                if (latestDailyTime != null) {
                                    if (dayEnd == null) {
                                        dayEnd = latestDailyTime;
                                    } else {
                                        dayEnd = latestDailyTime.after(dayEnd)? latestDailyTime: dayEnd;
                                    }
                                }
                            }

                            // The month window is the overlap, keeping the latest start and
                            // earliest end; example: days 1–20 and days 5–30 give days 5–20.
                            if (flag == DataFlag.MonthArchiveData) {
                                GregorianCalendar earliestMonthlyTime = action.getMonthStart(inverter);
                                GregorianCalendar latestMonthlyTime = action.getMonthEnd(inverter);

                                if (earliestMonthlyTime != null) {
                                    if (monthStart == null) {
                                        monthStart = earliestMonthlyTime;
                                    } else {
                                        monthStart = earliestMonthlyTime.after(monthStart)? earliestMonthlyTime: monthStart;
                                    }
                                }

                                if (latestMonthlyTime != null) {
                                    if (monthEnd == null) {
                                        monthEnd = latestMonthlyTime;
                                    } else {
                                        monthEnd = latestMonthlyTime.before(monthEnd)? latestMonthlyTime: monthEnd;
                                    }
                                }
                            }

                            // Event ranges combine like months: latest start, earliest end.
                            if (flag == DataFlag.EventMonthData) {
                                GregorianCalendar earliestMonthlyTime = action.getEventStart(inverter);
                                GregorianCalendar latestMonthlyTime = action.getEventEnd(inverter);

                                if (eventStart == null) {
                                    eventStart = earliestMonthlyTime;
                                } else {
                                    eventStart = earliestMonthlyTime.after(eventStart)? earliestMonthlyTime: eventStart;
                                }

                                if (eventEnd == null) {
                                    eventEnd = latestMonthlyTime;
                                } else {
                                    eventEnd = latestMonthlyTime.before(eventEnd)? latestMonthlyTime: eventEnd;
                                }
                            }
                        }
                    }

                    // Now by the device clock, replaced below by the inverter's clock when the
                    // history has one.
                    GregorianCalendar currentDate = new GregorianCalendar();
                    // Single-value types already in the history are dropped, so a source fetches
                    // only what is still absent.
                    if (connection.isPopulated()) {
                        //Drop single value types that are already known
                        Iterator<DataFlag> flags = types.iterator();
                        while (flags.hasNext()) {
                            DataFlag flag = flags.next();
                            if (flag != DataFlag.DayArchiveData && flag != DataFlag.MonthArchiveData && flag != DataFlag.EventMonthData && connection.hasDataType(flag)) {
                                flags.remove();
                            }
                        }

                        // Windows are capped at the inverter's own time, not the phone's.
                        if (connection.getInverterTime() != null) {
                            currentDate.setTime(connection.getInverterTime());
                        }
                    }

                    // Rounded down on the minute field by AppUtils.floorCalendarField with 5, the
                    // same step the status continuity check below uses.
                    AppUtils.floorCalendarField(currentDate, Calendar.MINUTE, 5);

                    if (dayStart != null && dayEnd != null) {
                        // Caps the end at now; example: window end 18:00 and current time 14:35
                        // give 14:35.
                        if (currentDate != null && !dayEnd.before(currentDate))
                            dayEnd = currentDate;

                        // PVOutput never asks for days before the earliest PVOutput date known for
                        // the inverter.
                        if (source == InverterAction.ActionSource.PVOutput && tracked != null && tracked.getPvoEarliestDate() != null) {
                            GregorianCalendar queuedDate = new GregorianCalendar();
                            queuedDate.setTime(tracked.getPvoEarliestDate());
                            if (queuedDate.after(dayStart))
                                dayStart = queuedDate;
                        }

                        // Cached statuses cut the window back to the part not yet held.
                        if (connection.hasStatuses()) {
                            Date windowStartDate = null;
                            Date windowEndDate = null;
                            GregorianCalendar dbLastDayDate = null;

                            //Find the first continuous run of cached statuses that are up to date
                            Iterator<Map.Entry<Date, StatusEntity>> statusEntries = connection.getStatusEntries().iterator();
                            while (statusEntries.hasNext()) {
                                Map.Entry<Date, StatusEntity> statusEntry = statusEntries.next();
                                Date statusDate = statusEntry.getKey();
                                StatusEntity status = statusEntry.getValue();

                                // The inverter pass ignores statuses from other sources, so
                                // PVOutput values do not stop it reading its own archive.
                                if (source == InverterAction.ActionSource.Inverter && !status.isDataSource(DataSource.Inverter))
                                    continue;

                                // The first accepted status sets the expected next time: 5 minutes
                                // on for the inverter, one day on for other sources.
                                if (dbLastDayDate == null) {
                                    dbLastDayDate = new GregorianCalendar();
                                    dbLastDayDate.setTime(statusDate);

                                    if (source == InverterAction.ActionSource.Inverter) {
                                        dbLastDayDate.add(Calendar.MINUTE, 5);
                                    } else {
                                        dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                    }
                                } else {
                                    GregorianCalendar statusGregorianDate = new GregorianCalendar();
                                    statusGregorianDate.setTime(statusDate);

                                    // Continuity example for the inverter: 10:00, 10:05, 10:10,
                                    // 10:30. The expected time steps to 10:15, and 10:30 is after
                                    // it, so the run ends at 10:10.
                                    if (source == InverterAction.ActionSource.Inverter && AppUtils.isSameMinute(statusGregorianDate, dbLastDayDate)) {
                                        dbLastDayDate.add(Calendar.MINUTE, 5);
                                    } else if (source != InverterAction.ActionSource.Inverter && AppUtils.isSameDay(statusGregorianDate, dbLastDayDate)) {
                                        dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                    } else if (statusGregorianDate.after(dbLastDayDate)) {
                                        // A gap before any run started just moves the expectation
                                        // to this status.
                                        if (windowStartDate != null) {
                                            break;
                                        } else {
                                            dbLastDayDate.setTime(statusDate);
                                            if (source == InverterAction.ActionSource.Inverter) {
                                                dbLastDayDate.add(Calendar.MINUTE, 5);
                                            } else {
                                                dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                            }
                                        }
                                    }
                                }

                                // An outdated PVOutput value ends a started run, or is skipped
                                // while no run has started.
                                if (isPvoOutdated(source, status)) {
                                    if (windowStartDate != null)
                                        break;
                                    else
                                        continue;
                                }

                                // The run starts at its first accepted status and ends at its
                                // latest.
                                windowStartDate = windowStartDate == null? (Date) statusDate.clone(): windowStartDate;
                                windowEndDate = (Date) statusDate.clone();
                            }

                            // Only a found run trims the window; otherwise the full window stays.
                            if (windowStartDate != null && windowEndDate != null) {
                                // The run start moves 5 minutes back; example: 10:00 becomes
                                // 09:55.
                                windowStartDate.setTime(windowStartDate.getTime() - 5*60*1000);

                                // Batch start rounded the same way, used as the latest end for
                                // non-PVOutput sources.
                                GregorianCalendar f_start_minute = (GregorianCalendar) f_start.clone();
                                AppUtils.floorCalendarField(f_start_minute, Calendar.MINUTE, 5);
                                Date f_start_truncated = f_start_minute.getTime();

                                // PVOutput works in whole days: when the window starts on or
                                // before the run's first day, it restarts at midnight of the run's
                                // last day. Example: start day 3 08:05 and run day 2 to day 4 give
                                // a start of day 4 00:00.
                                if (source == InverterAction.ActionSource.PVOutput) {
                                    GregorianCalendar dbFirstDate = new GregorianCalendar();
                                    dbFirstDate.setTime(windowStartDate);

                                    if (dayStart.get(Calendar.YEAR) > dbFirstDate.get(Calendar.YEAR) || (dayStart.get(Calendar.YEAR) == dbFirstDate.get(Calendar.YEAR) && dayStart.get(Calendar.DAY_OF_YEAR) >= dbFirstDate.get(Calendar.DAY_OF_YEAR))) {
                                        dayStart = new GregorianCalendar();
                                        dayStart.setTime(windowEndDate);
                                        dayStart.set(Calendar.HOUR_OF_DAY, 0);
                                        dayStart.set(Calendar.MINUTE, 0);
                                        dayStart.set(Calendar.SECOND, 0);
                                        dayStart.set(Calendar.MILLISECOND, 0);
                                    }
                                } else if (!dayStart.getTime().before(windowStartDate)) {
                                    // Other sources: a window that does not start before the run
                                    // resumes at the run's last status; example: window
                                    // 10:00–14:00 and run 09:55–12:00 give a start of 12:00.
                                    dayStart = new GregorianCalendar();
                                    dayStart.setTime(windowEndDate);
                                }

                                // PVOutput end: when the window's last day is on or before the
                                // run's last day, the end moves to the midnight after the day
                                // before the run began.
                                if (source == InverterAction.ActionSource.PVOutput) {
                                    GregorianCalendar dbLastDate = new GregorianCalendar();
                                    dbLastDate.setTime(windowEndDate);
                                    GregorianCalendar dayEndInclusive = (GregorianCalendar) dayEnd.clone();
                                    dayEndInclusive.add(Calendar.MILLISECOND, -1);

                                    if (currentDate != null && (dayEndInclusive.get(Calendar.YEAR) < dbLastDate.get(Calendar.YEAR) || dayEndInclusive.get(Calendar.YEAR) == dbLastDate.get(Calendar.YEAR) && dayEndInclusive.get(Calendar.DAY_OF_YEAR) <= dbLastDate.get(Calendar.DAY_OF_YEAR))) {
                                        // Example: run from day 2 09:55 gives 09:54:59.999,
                                        // midnight of day 2, then day 3 00:00; with the start at
                                        // day 4 00:00 the window then closes.
                                        dayEnd = new GregorianCalendar();
                                        dayEnd.setTime(windowStartDate);
                                        dayEnd.add(Calendar.MILLISECOND, -1);
                                        dayEnd.set(Calendar.HOUR_OF_DAY, 0);
                                        dayEnd.set(Calendar.MINUTE, 0);
                                        dayEnd.set(Calendar.SECOND, 0);
                                        dayEnd.set(Calendar.MILLISECOND, 0);
                                        dayEnd.add(Calendar.DAY_OF_YEAR, 1);
                                    }
                                } else {
                                    // An end not after the run end moves to the run start;
                                    // example: window 08:00–12:00 and run 09:55–12:30 give
                                    // 08:00–09:55.
                                    if (!dayEnd.getTime().after(windowEndDate)) {
                                        dayEnd = new GregorianCalendar();
                                        dayEnd.setTime(windowStartDate);
                                    }

                                    // Never past the batch start, rounded to the status step.
                                    if (!dayEnd.getTime().before(f_start_truncated)) {
                                        dayEnd = new GregorianCalendar();
                                        dayEnd.setTime(f_start_truncated);
                                    }
                                }
                            }
                        }

                        // An empty or inverted window is cleared and the type dropped; for the
                        // inverter and PVOutput sources this counts as requested, so resolveTypes
                        // can pass the archive.
                        if (!dayEnd.after(dayStart)) {
                            dayStart = null;
                            dayEnd = null;

                            // The global and Local windows leave the flag alone; only the inverter
                            // and PVOutput sources mark an empty day window as requested.
                            if (source == InverterAction.ActionSource.Inverter || source == InverterAction.ActionSource.PVOutput)
                                dayArchiveRequested = true;
                            types.remove(DataFlag.DayArchiveData);
                        }
                    } else {
                        // Without both bounds there is no range to fetch, so the type is dropped.
                        types.remove(DataFlag.DayArchiveData);
                    }

                    // Month window, built like the day window but on finalised daily outputs.
                    if (monthStart != null && monthEnd != null) {
                        // Capped at now, like the day window.
                        if (currentDate != null && !monthEnd.before(currentDate)) {
                            monthEnd = (GregorianCalendar) currentDate.clone();

                            // For PVOutput with a populated history, the end becomes one
                            // millisecond before today's midnight, that is, the end of yesterday.
                            if (source == InverterAction.ActionSource.PVOutput && connection.isPopulated()) {
                                monthEnd.set(Calendar.HOUR_OF_DAY, 0);
                                monthEnd.set(Calendar.MINUTE, 0);
                                monthEnd.set(Calendar.SECOND, 0);
                                monthEnd.set(Calendar.MILLISECOND, 0);
                                monthEnd.add(Calendar.MILLISECOND, -1);
                            }
                        }

                        // Same earliest-PVOutput clamp as for days.
                        if (source == InverterAction.ActionSource.PVOutput && tracked != null && tracked.getPvoEarliestDate() != null) {
                            GregorianCalendar queuedDate = new GregorianCalendar();
                            queuedDate.setTime(tracked.getPvoEarliestDate());
                            if (queuedDate.after(monthStart))
                                monthStart = queuedDate;
                        }

                        // Finds the first continuous run of finalised, up-to-date outputs at
                        // one-day steps.
                        if (connection.hasOutputs()) {
                            GregorianCalendar dbLastDayDate = null;
                            Date windowStartDate = null;
                            Date windowEndDate = null;

                            //Find the first continuous run of cached outputs that are final and up to date
                            Iterator<Map.Entry<Date, OutputEntity>> outputEntries = connection.getOutputEntries().iterator();
                            while (outputEntries.hasNext()) {
                                Map.Entry<Date, OutputEntity> outputEntry = outputEntries.next();
                                Date statusDate = outputEntry.getKey();
                                OutputEntity output = outputEntry.getValue();

                                // The first output sets the expected next day.
                                if (dbLastDayDate == null) {
                                    dbLastDayDate = new GregorianCalendar();
                                    dbLastDayDate.setTime(statusDate);
                                    dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                } else {
                                    GregorianCalendar statusGregorianDate = new GregorianCalendar();
                                    statusGregorianDate.setTime(statusDate);

                                    if (AppUtils.isSameDay(statusGregorianDate, dbLastDayDate)) {
                                        dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                    } else if (statusGregorianDate.after(dbLastDayDate)) {
                                        if (windowStartDate != null) {
                                            break;
                                        } else {
                                            dbLastDayDate.setTime(statusDate);
                                            dbLastDayDate.add(Calendar.DAY_OF_YEAR, 1);
                                        }
                                    }
                                }

                                // Unfinalised or outdated outputs end a started run or are skipped
                                // before it begins.
                                if (!output.isFinalised() || isPvoOutdated(source, output)) {
                                    if (windowStartDate != null) {
                                        break;
                                    } else {
                                        continue;
                                    }
                                }

                                windowStartDate = windowStartDate == null? statusDate: windowStartDate;
                                // The run end is the latest date seen, not simply the last one
                                // read.
                                windowEndDate = windowEndDate == null || statusDate.after(windowEndDate)? statusDate: windowEndDate;
                            }

                            if (windowStartDate != null && windowEndDate != null) {
                                GregorianCalendar dbFirstDate = new GregorianCalendar();
                                GregorianCalendar dbLastDate = new GregorianCalendar();
                                dbFirstDate.setTime(windowStartDate);
                                dbLastDate.setTime(windowEndDate);

                                // Example: window days 1–30 and run days 1–20; the start day is on
                                // or before day 1, so it moves to day 20, and the window becomes
                                // days 20–30.
                                if (monthStart.get(Calendar.YEAR) > dbFirstDate.get(Calendar.YEAR) || (monthStart.get(Calendar.YEAR) == dbFirstDate.get(Calendar.YEAR) && monthStart.get(Calendar.DAY_OF_YEAR) >= dbFirstDate.get(Calendar.DAY_OF_YEAR))) {
                                    monthStart = dbLastDate;
                                }

                                // The PVOutput end is compared one millisecond earlier, so an end
                                // at midnight counts as the day before.
                                if (source == InverterAction.ActionSource.PVOutput) {
                                    GregorianCalendar monthEndInclusive = (GregorianCalendar) monthEnd.clone();
                                    monthEndInclusive.add(Calendar.MILLISECOND, -1);
                                    if (monthEndInclusive.get(Calendar.YEAR) < dbLastDate.get(Calendar.YEAR) || monthEndInclusive.get(Calendar.YEAR) == dbLastDate.get(Calendar.YEAR) && monthEndInclusive.get(Calendar.DAY_OF_YEAR) <= dbLastDate.get(Calendar.DAY_OF_YEAR)) {
                                        monthEnd = dbFirstDate;
                                    }
                                } else if (monthEnd.get(Calendar.YEAR) < dbLastDate.get(Calendar.YEAR) || (monthEnd.get(Calendar.YEAR) == dbLastDate.get(Calendar.YEAR) && monthEnd.get(Calendar.DAY_OF_YEAR) <= dbLastDate.get(Calendar.DAY_OF_YEAR))) {
                                    monthEnd = dbFirstDate;
                                }
                            }
                        }

                        // Compared by calendar day: a start day on or after the end day empties
                        // the window, even when hours separate them on that day.
                        if (monthStart.get(Calendar.YEAR) > monthEnd.get(Calendar.YEAR) || (monthStart.get(Calendar.YEAR) == monthEnd.get(Calendar.YEAR) && monthStart.get(Calendar.DAY_OF_YEAR) >= monthEnd.get(Calendar.DAY_OF_YEAR))) {
                            monthStart = monthEnd = null;

                            if (source == InverterAction.ActionSource.Inverter || source == InverterAction.ActionSource.PVOutput)
                                monthArchiveRequested = true;
                            types.remove(DataFlag.MonthArchiveData);
                        }
                    } else {
                        types.remove(DataFlag.MonthArchiveData);
                    }

                    // Events are never fetched from PVOutput, so that source always drops the
                    // event type.
                    if (eventStart != null && eventEnd != null && source != InverterAction.ActionSource.PVOutput) {
                        if (currentDate != null && !eventEnd.before(currentDate))
                            eventEnd = currentDate;

                        if (connection.hasEvents()) {
                            Date dbFirstDate = null;
                            Date dbLastDate = null;

                            // First date in iteration order and the latest date overall.
                            for (Map.Entry<Integer, EventEntity> eventEntry: connection.getEventEntries()) {
                                Date statusDate = eventEntry.getValue().getDateTime();
                                if (dbFirstDate == null)
                                    dbFirstDate = statusDate;
                                if (dbLastDate == null || statusDate.after(dbLastDate))
                                    dbLastDate = statusDate;
                            }

                            if (dbFirstDate != null && dbLastDate != null) {
                                GregorianCalendar dateFirst = new GregorianCalendar();
                                GregorianCalendar dateLast = new GregorianCalendar();
                                dateFirst.setTime(dbFirstDate);
                                dateLast.setTime(dbLastDate);

                                // A start on or before the first event day moves to the last event
                                // day.
                                if (eventStart.get(Calendar.YEAR) > dateFirst.get(Calendar.YEAR) || (eventStart.get(Calendar.YEAR) == dateFirst.get(Calendar.YEAR) && eventStart.get(Calendar.DAY_OF_YEAR) >= dateFirst.get(Calendar.DAY_OF_YEAR))) {
                                    eventStart = dateLast;
                                }

                                // An end on or before the last event day moves back to the first
                                // event day.
                                if (eventEnd.get(Calendar.YEAR) < dateLast.get(Calendar.YEAR) || (eventEnd.get(Calendar.YEAR) == dateLast.get(Calendar.YEAR) && eventEnd.get(Calendar.DAY_OF_YEAR) <= dateLast.get(Calendar.DAY_OF_YEAR))) {
                                    eventEnd = dateFirst;
                                }
                            }
                        }

                        // Same day-based emptiness rule as months.
                        if (eventStart.get(Calendar.YEAR) > eventEnd.get(Calendar.YEAR) || (eventStart.get(Calendar.YEAR) == eventEnd.get(Calendar.YEAR) && eventStart.get(Calendar.DAY_OF_YEAR) >= eventEnd.get(Calendar.DAY_OF_YEAR))) {
                            eventStart = null;
                            eventEnd = null;

                            // Only the inverter source marks events as requested when the window
                            // closes.
                            if (source == InverterAction.ActionSource.Inverter)
                                eventArchiveRequested = true;
                            types.remove(DataFlag.EventMonthData);
                        }
                    } else {
                        types.remove(DataFlag.EventMonthData);
                    }
                }

                /**
                 * Decides whether a PVOutput-sourced cache row needs fetching again, judged by its
                 * age against the batch start. Example: cached 3 days ago and updated 1 day ago is
                 * outdated; cached 20 days ago and updated 10 days ago is outdated; cached 60 days
                 * ago and updated 10 days ago is fresh.
                 */
                private boolean isPvoOutdated(InverterAction.ActionSource source, PVOutputCache status) {
                    boolean result = false;

                    // Rows that came from the inverter are never outdated, and no source but
                    // PVOutput checks the age.
                    if (source == InverterAction.ActionSource.PVOutput && !status.isDataSource(DataSource.Inverter)) {
                        // A row PVOutput never updated always counts as outdated.
                        if (status.getPvoUpdatedDate() == null) {
                            result = true;
                        } else {
                            LocalDate dbMoment = new LocalDate(status.getCacheDate().getTime());
                            LocalDate pvoMoment = new LocalDate(status.getPvoUpdatedDate());
                            LocalDate f_start_moment = new LocalDate(f_start.getTimeInMillis());

                            // Rows cached in the last week are outdated once their PVOutput update
                            // is a day old or more.
                            if (Days.daysBetween(dbMoment, f_start_moment).isLessThan(Days.SEVEN) && Days.daysBetween(pvoMoment, f_start_moment).isGreaterThan(Days.ZERO)) {
                                result = true;
                            } else if (Days.daysBetween(dbMoment, f_start_moment).isLessThan(Days.days(31)) && Days.daysBetween(pvoMoment, f_start_moment).isGreaterThan(Days.SEVEN)) {
                                result = true;
                            } else if (Days.daysBetween(pvoMoment, f_start_moment).isGreaterThan(Days.days(30))) {
                                result = true;
                            }
                        }
                    }

                    return result;
                }
            }
        }

        /**
         * Collects the inverters of the given actions and of already-satisfied ones, leaves out
         * daytime-only actions' inverters that are dark at the batch start, adds each child's root
         * inverter, and creates one entry per inverter found in the database.
         */
        private UpdateBatch(DatabaseHelper helper, List<InverterAction> actions, Map<InverterAction, List<InverterEntity>> actionInverters) {
            // Both collections are kept by reference, so resolveTypes changes the caller's list
            // and map.
            this.actions = actions;
            this.actionInverters = actionInverters;

            TreeSet<InverterEntity> tempInverters = new TreeSet<InverterEntity>();
            for (InverterAction action : actions) {
                for (InverterEntity inverter: action.getInverters()) {
                    // Example: a daytime-only action over inverters A and B at night for B
                    // includes only A.
                    if (inverter != null && (!action.isDaytimeOnly() || isDaytime(f_start, inverter))) {
                        tempInverters.add(inverter);
                    }
                }
            }
            // Inverters from already-satisfied actions are included, so their windows still count.
            for (InverterAction action : actionInverters.keySet()) {
                for (InverterEntity inverter: action.getInverters()) {
                    if (inverter != null && (!action.isDaytimeOnly() || isDaytime(f_start, inverter))) {
                        tempInverters.add(inverter);
                    }
                }
            }
            // Iterates a clone so roots can be added while looping; a root is needed because only
            // roots are connected over Bluetooth.
            for (InverterEntity inverter: (TreeSet<InverterEntity>)tempInverters.clone()) {
                if (inverter.getRootInverter() != null && !tempInverters.contains(inverter.getRootInverter())) {
                    tempInverters.add(inverter.getRootInverter());
                }
            }

            try {
                Dao<InverterEntity, Integer> inverterDao = helper.getInverterEntityDao();
                for (InverterEntity inverter: tempInverters) {
                    // Entries use the current database record; inverters no longer in the database
                    // get no entry.
                    InverterEntity dbEntity = inverterDao.queryForSameId(inverter);
                    if (dbEntity != null)
                        this.entries.put(dbEntity, new InverterEntry(dbEntity));
                }
            } catch (Exception e) {
                throw new com.workplacesystems.utilsj.UtilsjException(e);
            }
        }

        /**
         * Returns null for an inverter without an entry in this batch.
         */
        private InverterEntry getEntry(InverterEntity inverter) {
            return entries.get(inverter);
        }

        /**
         * Linear scan, returning the first entry whose address equals the device id reported in a
         * multi-inverter result.
         */
        private InverterEntry getEntryByAddress(String address) {
            for (InverterEntry i: entries.values()) {
                if (i.inverter.getAddress() != null && i.inverter.getAddress().equals(address))
                    return i;
            }
            return null;
        }

        private Collection<InverterEntry> getEntries() {
            return entries.values();
        }
    }

    /**
     * A null exception is not a SolarException, so this is false for entries without an error.
     */
    private boolean isLoginFailed(Exception e) {
        return e instanceof SolarException && e.getMessage().equalsIgnoreCase("os_login_failed");
    }

    /**
     * The Bluetooth pass. For each root inverter with something to fetch, it connects under
     * syncLock, requests each type over its window and stores every result in the matching entry,
     * creating records for unknown inverters in multi-inverter systems. Login failures end the
     * pass with an exception.
     */
    private void updateInverters(final UpdateBatch batch, final DatabaseHelper helper, final GregorianCalendar f_start, final OSWakefulService service) {
        // With no Bluetooth feature, permission or enabled adapter, the pass returns without
        // recording errors; any pending data later fails the run as connection_error.
        if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            return;

        if (!PermissionUtils.hasPermissions(this.context, Manifest.permission.BLUETOOTH))
            return;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return;

        // The entry collection is shared with the connection callback, which finds and marks child
        // entries in it.
        final Collection<UpdateBatch.InverterEntry> batchEntries = batch.getEntries();

        for (final UpdateBatch.InverterEntry entry: batchEntries) {
            //only root inverters are connected directly; their child inverters are handled with them
            if (entry.inverter.getRootInverter() != null)
                continue;

            // Nothing to ask for, or no Bluetooth address, means no connection for this inverter.
            final UpdateBatch.InverterEntry.SourceWindow inverterWindow = entry.getSourceWindow(InverterAction.ActionSource.Inverter);
            if (inverterWindow.types.isEmpty() || entry.inverter.getAddress() == null)
                continue;

            // Built before taking syncLock, so the trace countdown moves on even for an inverter
            // skipped below.
            final ConnectionConfig connectionConfig = createConnection(batch, entry.inverter);
            final StringBuilder status = new StringBuilder();
            long startTime = new java.util.Date().getTime();

            // One connection at a time; the inverter is marked failed before connecting and
            // connected inside the callback.
            synchronized (syncLock) {
                boolean inverterRequired = false;
                boolean forced = false;

                // Looks at every action in the batch, not only those for this inverter.
                for (InverterAction action: batch.actions) {
                    inverterRequired = action.isInverterRequired() | inverterRequired;
                    forced = action.isForced() | forced;
                }

                //Skip inverters that failed to connect last time unless the connection is needed
                if (connectedInverters.containsKey(entry.inverter) && !connectedInverters.get(entry.inverter) && !inverterRequired && !forced) {
                    ((OSApplication)context.getApplicationContext()).updateInverterStatus(entry.inverter, false);
                    continue;
                }

                // Marked failed first, so an interrupted connection leaves it marked failed for
                // the next batch.
                connectedInverters.put(entry.inverter, false);
                for (final UpdateBatch.InverterEntry childEntry: batchEntries) {
                    if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                        connectedInverters.put(childEntry.inverter, false);
                    }
                }

                try {
                    showConnectingNotification(service);
                    // Reaching evaluate is what marks the connection as successful below.
                    connectionConfig.getInverter().runCommand(connectionConfig, new ConnectionCallback() {
                        @Override
                        protected void evaluate() {
                            // Root and children are marked connected together.
                            InverterConnection.this.connectedInverters.put(entry.inverter, true);
                            for (final UpdateBatch.InverterEntry childEntry: batchEntries) {
                                if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                                    InverterConnection.this.connectedInverters.put(childEntry.inverter, true);
                                }
                            }

                            InverterConnection.this.showConnectedNotification(service);
                            // A live location request is made only after a successful connection.
                            if (!InverterConnection.this.locatingAddresses.contains(InverterConnection.this.getLocationKey(entry.inverter)))
                                InverterConnection.this.requestLocation(entry.inverter, true);

                            final SimpleDateFormat ddfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                            // Each type is requested with its window; archives are marked
                            // requested even when their window has no bounds.
                            for (DataFlag flag : inverterWindow.types) {
                                if (flag == DataFlag.DayArchiveData) {
                                    // Children share the root's connection, so they are marked
                                    // too.
                                    entry.markDayArchive();
                                    for (UpdateBatch.InverterEntry childEntry : batchEntries) {
                                        if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                                            childEntry.markDayArchive();
                                        }
                                    }

                                    if (inverterWindow.dayStart != null && inverterWindow.dayEnd != null) {
                                        InverterConnection.this.debugLog.append("inv day: ").append(ddfmt.format(inverterWindow.dayStart.getTime())).append(" - ").append(ddfmt.format(inverterWindow.dayEnd.getTime())).append(lineSeparator);
                                        requestValue(flag, inverterWindow.dayStart, inverterWindow.dayEnd);
                                    }
                                } else if (flag == DataFlag.MonthArchiveData) {
                                    entry.markMonthArchive();
                                    for (UpdateBatch.InverterEntry childEntry : batchEntries) {
                                        if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                                            childEntry.markMonthArchive();
                                        }
                                    }

                                    if (inverterWindow.monthStart != null && inverterWindow.monthEnd != null) {
                                        InverterConnection.this.debugLog.append("inv month: ").append(ddfmt.format(inverterWindow.monthStart.getTime())).append(" - ").append(ddfmt.format(inverterWindow.monthEnd.getTime())).append(lineSeparator);
                                        requestValue(flag, inverterWindow.monthStart, inverterWindow.monthEnd);
                                    }
                                } else if (flag == DataFlag.EventMonthData) {
                                    entry.markEventArchive();
                                    for (UpdateBatch.InverterEntry childEntry : batchEntries) {
                                        if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                                            childEntry.markEventArchive();
                                        }
                                    }

                                    if (inverterWindow.eventStart != null && inverterWindow.eventEnd != null) {
                                        InverterConnection.this.debugLog.append("inv event: ").append(ddfmt.format(inverterWindow.eventStart.getTime())).append(" - ").append(ddfmt.format(inverterWindow.eventEnd.getTime())).append(lineSeparator);
                                        requestValue(flag, inverterWindow.eventStart, inverterWindow.eventEnd);
                                    }
                                } else {
                                    // Single-value types are requested with no arguments.
                                    requestValue(flag, new Object[0]);
                                }
                            }

                            // Collects the results and maps each one to an entry by its device id.
                            collect(new com.workplacesystems.utilsj.collections.IterativeCallback<InverterData, InverterData>() {
                                /**
                                 * Stores the data read from an inverter. Results are ignored until all
                                 * requested single value types are present.
                                 */
                                @Override
                                protected void visit(InverterData result) {
                                    for (DataFlag flag : inverterWindow.types) {
                                        if (flag != DataFlag.DayArchiveData && flag != DataFlag.MonthArchiveData && flag != DataFlag.EventMonthData && !result.hasFlag(flag))
                                            return;
                                    }

                                    // Results for the root match its own address; others are found
                                    // by address among the batch entries.
                                    UpdateBatch.InverterEntry childEntry = null;
                                    if (result.getDeviceId().equals(entry.inverter.getAddress())) {
                                        childEntry = entry;
                                    } else {
                                        //Handle multiple inverter systems
                                        childEntry = batch.getEntryByAddress(result.getDeviceId());
                                    }

                                    // A device unknown to the batch under a multi-inverter root is
                                    // created or updated in the database, linked to this root,
                                    // with no history stored in this run.
                                    if (childEntry == null && entry.inverter.isMultipleInverterSupport()) {
                                        //Add or update the inverter reported through the root inverter
                                        try {
                                            Dao<InverterEntity, Integer> inverterDao = helper.getInverterEntityDao();
                                            Where<InverterEntity, Integer> where = inverterDao.queryBuilder().where();
                                            where.eq("bt_address", result.getDeviceId());
                                            // Looks for an existing record with the reported
                                            // address.
                                            InverterEntity feedInverter = where.queryForFirst();
                                            if (feedInverter == null) {
                                                InverterEntity newInverter = new InverterEntity(result.getDeviceId(), null);
                                                newInverter.setRootInverter(entry.inverter);

                                                OSApplication app = (OSApplication) InverterConnection.this.context.getApplicationContext();
                                                // When the application reports false, the status of
                                                // the new inverter is set to connected separately.
                                                boolean dayInverterSet = app.applyInverterData(newInverter, result, f_start.getTimeInMillis());

                                                inverterDao.create(newInverter);

                                                if (!dayInverterSet)
                                                    app.updateInverterStatus(newInverter, true);
                                            } else {
                                                feedInverter.setRootInverter(entry.inverter);

                                                OSApplication app = (OSApplication) InverterConnection.this.context.getApplicationContext();
                                                boolean dayInverterSet = app.applyInverterData(feedInverter, result, f_start.getTimeInMillis());

                                                inverterDao.update(feedInverter);

                                                if (!dayInverterSet)
                                                    app.updateInverterStatus(feedInverter, true);
                                            }
                                        } catch (Exception e) {
                                            throw new com.workplacesystems.utilsj.UtilsjException(e);
                                        }
                                    } else {
                                        // Stores the result and refreshes the batch's last-run
                                        // time before archive days are judged final.
                                        childEntry.setData(result);
                                        // Computed from this entry's history; the outputs below
                                        // use it to decide finalisation.
                                        childEntry.computeLastRun();
                                        List<StatusEntity> statusEntities = new ArrayList<StatusEntity>();
                                        GregorianCalendar resultDate = new GregorianCalendar();
                                        Map<Integer, Double> lastDayProduction = new HashMap<Integer, Double>();
                                        int lastProductionDay = -1;
                                        double production = 0.0;

                                        // Builds a per-day baseline from the first
                                        // inverter-sourced status met for each day, in map
                                        // iteration order.
                                        for (Map.Entry<Date, StatusEntity> resultEntry : childEntry.connection.getStatusMap().entrySet()) {
                                            resultDate.setTime(resultEntry.getKey());

                                            if (resultEntry.getValue().isDataSource(DataSource.Inverter)) {
                                                int productionDay = resultDate.get(Calendar.YEAR) + resultDate.get(Calendar.DAY_OF_YEAR);
                                                if (lastProductionDay != productionDay) {
                                                    production = resultEntry.getValue().getEnergy();
                                                    lastDayProduction.put(productionDay, production);
                                                }
                                                lastProductionDay = productionDay;
                                            }
                                        }

                                        //Use the last remembered day production as a baseline
                                        for (Map.Entry<Date, InverterData.MonthArchiveEntry> resultEntry : result.getDayArchive().entrySet()) {
                                            resultDate.setTime(resultEntry.getKey());

                                            int productionDay = resultDate.get(Calendar.YEAR) + resultDate.get(Calendar.DAY_OF_YEAR);
                                            // On a new day the baseline is the cached day value,
                                            // or this entry's energy when lower or when nothing is
                                            // cached. Example: baseline 1200 and entries 1203 and
                                            // 1206 give day energy 3 and 6; with no cache the same
                                            // entries give 0 and 3.
                                            if (lastProductionDay != productionDay) {
                                                if (lastDayProduction.containsKey(productionDay))
                                                    production = lastDayProduction.get(productionDay);
                                                if (!lastDayProduction.containsKey(productionDay) || resultEntry.getValue().getEnergy() < production)
                                                    production = resultEntry.getValue().getEnergy();
                                            }

                                            // Each archive entry becomes an inverter-sourced,
                                            // modified status row.
                                            StatusEntity statusEntity = new StatusEntity(childEntry.inverter, resultEntry.getKey());
                                            statusEntity.setPower(resultEntry.getValue().getValue());
                                            statusEntity.setEnergy(resultEntry.getValue().getEnergy());
                                            statusEntity.setDayEnergy(resultEntry.getValue().getEnergy() - production);
                                            statusEntity.addSource(DataSource.Inverter);
                                            statusEntity.setModified(true);

                                            statusEntities.add(statusEntity);
                                            lastProductionDay = productionDay;
                                        }
                                        childEntry.addStatuses(statusEntities);

                                        status.append("inv day count: ").append(statusEntities.size());
                                        if (!statusEntities.isEmpty()) {
                                            status.append(", ").append(ddfmt.format(statusEntities.get(0).getDateTime())).append(" - ").append(ddfmt.format(statusEntities.get(statusEntities.size() - 1).getDateTime()));
                                        }
                                        status.append(lineSeparator);

                                        List<OutputEntity> outputEntities = new ArrayList<OutputEntity>();
                                        // Daily outputs: the value is stored as day energy and the
                                        // energy as total.
                                        for (Map.Entry<Date, InverterData.DayArchiveEntry> resultEntry : result.getMonthArchive().entrySet()) {
                                            GregorianCalendar resultMonth = new GregorianCalendar();
                                            resultMonth.setTime(resultEntry.getKey());
                                            // Stamped one millisecond before the boundary
                                            // AppUtils.ceilCalendarField returns on the hour field
                                            // with step 24; finalisation is judged on that stamp's
                                            // day.
                                            AppUtils.ceilCalendarField(resultMonth, Calendar.HOUR_OF_DAY, 24);
                                            resultMonth.add(Calendar.MILLISECOND, -1);

                                            OutputEntity outputEntity = new OutputEntity(childEntry.inverter, resultMonth.getTime());
                                            outputEntity.setDayEnergy(resultEntry.getValue().getPower());
                                            outputEntity.setTotalEnergy(resultEntry.getValue().getEnergy());
                                            outputEntity.addSource(DataSource.Inverter);
                                            // An output on the same day as the last run is not
                                            // final, so later runs fetch it again.
                                            outputEntity.setFinalised(!AppUtils.isSameDay(batch.lastRunTime, resultMonth));

                                            outputEntities.add(outputEntity);
                                        }
                                        childEntry.addOutputs(outputEntities);

                                        status.append("inv month count: ").append(outputEntities.size());
                                        if (!outputEntities.isEmpty()) {
                                            status.append(", ").append(ddfmt.format(outputEntities.get(0).getDate())).append(" - ").append(ddfmt.format(outputEntities.get(outputEntities.size() - 1).getDate()));
                                        }
                                        status.append(lineSeparator);

                                        List<EventEntity> eventEntities = new ArrayList<EventEntity>();
                                        for (Map.Entry<Date, InverterData.EventEntry> resultEntry : result.getEvents().entrySet()) {
                                            GregorianCalendar resultEvent = new GregorianCalendar();
                                            resultEvent.setTime(resultEntry.getKey());

                                            // The access level comes from the batch at the moment
                                            // each event row is created.
                                            eventEntities.add(new EventEntity(childEntry.inverter, resultEvent.getTime(), resultEntry.getValue(), InverterConnection.this.getUserGroup(batch)));
                                        }
                                        childEntry.addEvents(eventEntities);

                                        status.append("inv event count: ").append(eventEntities.size());
                                        if (!eventEntities.isEmpty()) {
                                            status.append(", ").append(ddfmt.format(eventEntities.get(0).getDateTime())).append(" - ").append(ddfmt.format(eventEntities.get(eventEntities.size() - 1).getDateTime()));
                                        }
                                        status.append(lineSeparator);
                                    }
                                }
                            });

                            // Resolves the root and its children while still in the callback, so
                            // satisfied actions leave the batch before the next pass.
                            entry.resolveTypes(false);
                            for (UpdateBatch.InverterEntry childEntry : batchEntries) {
                                if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter)) {
                                    childEntry.resolveTypes(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    ((OSApplication)context.getApplicationContext()).updateInverterStatus(entry.inverter, false);

                    // Errors are recorded only when the connection was required or the login
                    // failed; otherwise the failure just leaves the data pending.
                    if (inverterRequired || isLoginFailed(e)) {
                        entry.recordError(e);
                        for (UpdateBatch.InverterEntry childEntry: batchEntries) {
                            if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter))
                                childEntry.recordError(e);
                        }
                    }
                }
            }

            // Elapsed time per inverter, including time spent waiting for syncLock.
            long endTime = new java.util.Date().getTime();
            // Seconds with two decimals; example: 1534 ms gives 1.53s.
            this.debugLog.append("inv: ").append(String.format("%.2f", (endTime - startTime) / 1000f)).append("s").append(lineSeparator);
            this.debugLog.append(status);
        }

        // Login failures clear the root's and children's connection state so the next batch tries
        // again; the first such error is thrown after every entry is processed.
        SolarException loginError = null;
        for (UpdateBatch.InverterEntry entry: batchEntries) {
            if (isLoginFailed(entry.error)) {
                // Removing the entry rather than storing false avoids the skip rule for failed
                // inverters.
                connectedInverters.remove(entry.inverter);
                for (UpdateBatch.InverterEntry childEntry: batchEntries) {
                    if (childEntry.inverter.getRootInverter() != null && childEntry.inverter.getRootInverter().equals(entry.inverter))
                        connectedInverters.remove(childEntry.inverter);
                }

                if (loginError == null)
                    loginError = (SolarException) entry.error;
            }
        }
        // Thrown after the loop, so every login failure has cleared its state first.
        if (loginError != null)
            throw loginError;
    }

    /**
     * The PVOutput pass. For each PVOutput-configured inverter with something still missing, it
     * may find the earliest PVOutput day, then fetches day statuses, daily outputs, lifetime
     * energy and system info for the window. Errors are recorded per entry, and each entry is
     * resolved afterwards.
     */
    private void updatePvOutput(final UpdateBatch batch, OSWakefulService service) {
        OSApplication osApp = (OSApplication) context.getApplicationContext();
        if (!osApp.isPvOutputEnabled())
            return;

        // Without an active connected network the pass ends quietly, leaving data pending.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return;

        // The same fetch time is passed to every row this pass stores.
        java.util.Date now = new java.util.Date();
        // Taken once before the loop, so each entry's pvo line shows the time since the pass
        // began.
        long startTime = now.getTime();

        for (UpdateBatch.InverterEntry entry: batch.getEntries()) {
            if (!entry.inverter.isPVOutputConfigured())
                continue;

            // Built after the local and Bluetooth passes, so it lists only what both left missing.
            UpdateBatch.InverterEntry.SourceWindow pvoWindow = entry.getSourceWindow(InverterAction.ActionSource.PVOutput);
            if (pvoWindow.types.isEmpty())
                continue;

            // The notification changes only when there is something to fetch for this inverter.
            showPvOutputNotification(service);

            // Sets the batch's last-run time before outputs are judged final.
            entry.computeLastRun();

            StringBuilder status = new StringBuilder();
            final SimpleDateFormat monthfmt = new SimpleDateFormat("yyyyMMdd");
            final SimpleDateFormat statusfmt = new SimpleDateFormat("yyyyMMddHH:mm");
            final SimpleDateFormat ddfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

            try {
                //Find the date of the earliest PVOutput data when archives reach back before the known earliest date
                if ((pvoWindow.types.contains(DataFlag.DayArchiveData) || pvoWindow.types.contains(DataFlag.MonthArchiveData)) &&
                        (entry.inverter.getPvoEarliestDate() == null ||
                                (pvoWindow.dayStart != null && !pvoWindow.dayStart.getTime().after(entry.inverter.getPvoEarliestDate())) ||
                                (pvoWindow.monthStart != null && !pvoWindow.monthStart.getTime().after(entry.inverter.getPvoEarliestDate())))) {

                    // Statistics are asked for when archives are needed and the earliest PVOutput
                    // date is unknown or not before the window start.
                    PvoOutputApi.ApiResult sysStats = PvoOutputApi.getStatistics(context, entry.inverter);
                    // A 400 response is tolerated; other failures stop this entry with the
                    // service's message.
                    if (sysStats.failed && sysStats.statusCode != 400) {
                        throw new FlaggedException(sysStats.errorMessage);
                    }

                    if (sysStats.values != null && !sysStats.values.isEmpty()) {
                        try {
                            GregorianCalendar arcStart = null;

                            // Keeps the earliest month over all rows.
                            for (String statstr : sysStats.values) {
                                String[] stats = statstr.split(",");

                                GregorianCalendar thisArcStart = new GregorianCalendar();
                                // The first field followed by 01 is parsed as yyyyMMdd, so the
                                // field is read as a year and a month.
                                thisArcStart.setTime(monthfmt.parse(stats[0] + "01"));
                                if (arcStart != null && !thisArcStart.before(arcStart))
                                    thisArcStart = arcStart;
                                arcStart = thisArcStart;
                            }

                            if (arcStart != null) {
                                // One month from the earliest month found.
                                GregorianCalendar arcEnd = (GregorianCalendar) arcStart.clone();
                                arcEnd.add(Calendar.MONTH, 1);

                                // Outputs for that month, used to find the first day with output.
                                PvoOutputApi.ApiResult arcMonth = PvoOutputApi.getOutputs(context, entry.inverter, arcStart, arcEnd);
                                if (arcMonth.failed && arcMonth.statusCode != 400) {
                                    throw new FlaggedException(arcMonth.errorMessage);
                                }
                                if (arcMonth.values != null && !arcMonth.values.isEmpty()) {
                                    GregorianCalendar arcEnd2 = null;
                                    // Keeps the earliest day over all rows.
                                    for (String statstr: arcMonth.values) {
                                        String stats[] = statstr.split(",");
                                        GregorianCalendar thisArcEnd = new GregorianCalendar();
                                        thisArcEnd.setTime(monthfmt.parse(stats[0]));
                                        if (arcEnd2 != null && !thisArcEnd.before(arcEnd2))
                                            thisArcEnd = arcEnd2;
                                        arcEnd2 = thisArcEnd;
                                    }

                                    if (arcEnd2 != null) {
                                        // Recorded on the entry; doWork writes it to the record if
                                        // it is earlier than the stored date.
                                        entry.setQueuedTime(arcEnd2);
                                    }
                                }
                            }
                        } catch (ParseException e) {
                            // A parse failure is wrapped without being thrown, leaving the
                            // earliest date unchanged.
                            new com.workplacesystems.utilsj.UtilsjException(e);
                        }
                    }
                }

                for (DataFlag flag: pvoWindow.types) {
                    if (flag == DataFlag.DayArchiveData) {
                        // Marked before the bound check, so a missing window still counts as
                        // requested.
                        entry.markDayArchive();

                        if (pvoWindow.dayStart == null || pvoWindow.dayEnd == null)
                            continue;

                        debugLog.append("pvo day: ").append(ddfmt.format(pvoWindow.dayStart.getTime())).append(" - ").append(ddfmt.format(pvoWindow.dayEnd.getTime())).append(lineSeparator);

                        java.util.Date firstDate = null;
                        java.util.Date lastDate = null;

                        GregorianCalendar daystatus = (GregorianCalendar) pvoWindow.dayStart.clone();
                        int dayCount = 0;
                        // One request per day, end inclusive; example: start day 1 10:05 and end
                        // day 3 14:00 request days 1, 2 and 3.
                        while (!daystatus.after(pvoWindow.dayEnd)) {
                            // Each request names the day held in daystatus.
                            PvoOutputApi.ApiResult statuses = PvoOutputApi.getDailyStatus(context, entry.inverter, daystatus);
                            if (statuses.failed && statuses.statusCode != 400) {
                                throw new FlaggedException(statuses.errorMessage);
                            }

                            if (statuses.values != null) {
                                List<StatusEntity> statusEntities = new ArrayList<StatusEntity>();

                                for (String statstr: statuses.values) {
                                    java.util.Date statusDate;
                                    try {
                                        String[] stats = statstr.split(",");
                                        // Fields 0 and 1 are joined and parsed as yyyyMMddHH:mm.
                                        statusDate = statusfmt.parse(stats[0] + stats[1]);
                                        StatusEntity statusEntity = new StatusEntity(entry.inverter, statusDate);
                                        // Values from the row are applied with the pass's single
                                        // fetch time.
                                        PvoOutputApi.applyStatusValues(entry.inverter, statusEntity, now, stats);

                                        statusEntities.add(statusEntity);
                                        firstDate = firstDate == null ? statusDate : firstDate;
                                    } catch (ParseException e) {
                                        new com.workplacesystems.utilsj.UtilsjException(e);
                                        // A row that does not parse keeps the previous date as the
                                        // last date.
                                        statusDate = lastDate;
                                    }
                                    lastDate = statusDate;
                                }
                                entry.addStatuses(statusEntities);

                                // Counts stored rows for the status log.
                                dayCount += statusEntities.size();
                            }

                            // Steps forward one day at the same time of day.
                            daystatus.add(Calendar.DAY_OF_YEAR, 1);
                        }

                        status.append("pvo day count: ").append(dayCount);
                        if (firstDate != null && lastDate != null)
                            status.append(", ").append(ddfmt.format(firstDate)).append(" - ").append(ddfmt.format(lastDate));
                        status.append(lineSeparator);
                    } else if (flag == DataFlag.MonthArchiveData) {
                        entry.markMonthArchive();

                        if (pvoWindow.monthStart == null || pvoWindow.monthEnd == null)
                            continue;

                        debugLog.append("pvo month: ").append(ddfmt.format(pvoWindow.monthStart.getTime())).append(" - ").append(ddfmt.format(pvoWindow.monthEnd.getTime())).append(lineSeparator);

                        // Cloned so the window itself is not changed while stepping through
                        // blocks.
                        GregorianCalendar monthStart = (GregorianCalendar) pvoWindow.monthStart.clone();
                        GregorianCalendar firstDate = null;
                        GregorianCalendar lastDate = null;

                        int monthCount = 0;
                        GregorianCalendar monthEnd;
                        //Request outputs in blocks of up to 50 days
                        for (; monthStart.before(pvoWindow.monthEnd); monthStart = monthEnd) {
                            monthEnd = (GregorianCalendar) monthStart.clone();
                            // Example: window days 1–120 gives blocks 1–50, 51–100 and 101 to the
                            // end of day 119; each block ends 49 days after its start.
                            monthEnd.add(Calendar.DAY_OF_YEAR, 49);
                            // The last block ends one millisecond before the window end.
                            if (!monthEnd.before(pvoWindow.monthEnd)) {
                                // dt is inclusive: an end at midnight asks up to the day before it
                                monthEnd = (GregorianCalendar) pvoWindow.monthEnd.clone();
                                monthEnd.add(Calendar.MILLISECOND, -1);
                            }

                            PvoOutputApi.ApiResult months = PvoOutputApi.getOutputs(context, entry.inverter, monthStart, monthEnd);
                            if (months.failed && months.statusCode != 400) {
                                throw new FlaggedException(months.errorMessage);
                            }

                            if (months.values != null) {
                                List<OutputEntity> outputEntities = new ArrayList<OutputEntity>();

                                for (String monthstr: months.values) {
                                    GregorianCalendar statusDate;
                                    try {
                                        String[] stats = monthstr.split(",");
                                        statusDate = new GregorianCalendar();
                                        // The day field is parsed, then moved to the last
                                        // millisecond of that day.
                                        statusDate.setTime(monthfmt.parse(stats[0]));
                                        statusDate.add(Calendar.DAY_OF_YEAR, 1);
                                        statusDate.add(Calendar.MILLISECOND, -1);

                                        OutputEntity outputEntity = new OutputEntity(entry.inverter, statusDate.getTime());
                                        PvoOutputApi.applyOutputValues(entry.inverter, outputEntity, now, stats);
                                        // Same finalisation rule as outputs read from the
                                        // inverter.
                                        outputEntity.setPvoFinalised(!AppUtils.isSameDay(batch.lastRunTime, statusDate));

                                        outputEntities.add(outputEntity);
                                        // Tracks the earliest and latest output day for the status
                                        // log.
                                        if (firstDate == null || statusDate.before(firstDate))
                                            firstDate = statusDate;
                                        if (lastDate != null && !statusDate.after(lastDate))
                                            statusDate = lastDate;
                                    } catch (ParseException e) {
                                        new com.workplacesystems.utilsj.UtilsjException(e);
                                        statusDate = lastDate;
                                    }
                                    lastDate = statusDate;
                                }
                                entry.addOutputs(outputEntities);
                                monthCount += outputEntities.size();
                            }

                            // The next block starts the day after this block's end.
                            monthEnd.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        status.append("pvo month count: ").append(monthCount);
                        if (firstDate != null && lastDate != null)
                            status.append(", ").append(ddfmt.format(firstDate.getTime())).append(" - ").append(ddfmt.format(lastDate.getTime()));
                        status.append(lineSeparator);
                    } else if (Arrays.asList(
                            DataFlag.InverterTemperature,
                            DataFlag.EnergyProduction,
                            DataFlag.OperationTime,
                            DataFlag.SpotDCPower,
                            DataFlag.SpotDCVoltage,
                            DataFlag.SpotACPower,
                            DataFlag.SpotACVoltage,
                            DataFlag.SpotACTotalPower
                    ).contains(flag)) {
                        // Spot types are added when the later of the day and month window ends
                        // reaches the history's status date.
                        GregorianCalendar dbFirstDayDate = pvoWindow.dayEnd;
                        if (dbFirstDayDate == null || (pvoWindow.monthEnd != null && pvoWindow.monthEnd.after(dbFirstDayDate)))
                            dbFirstDayDate = pvoWindow.monthEnd;

                        // Example: window end 14:00 today and status 13:55 today adds the type.
                        if (dbFirstDayDate != null && (!dbFirstDayDate.before(entry.connection.getStatusDate()) || AppUtils.isSameDay(dbFirstDayDate, entry.connection.getStatusDate()))) {
                            entry.connection.addDataType(flag);

                            if (flag == DataFlag.EnergyProduction) {
                                // Lifetime energy comes from the system info values.
                                PvoOutputApi.ApiResult sysStats = PvoOutputApi.getSystemInfoFor(context, entry.inverter);
                                // A message containing Donation Mode is not treated as a failure.
                                if (sysStats.failed && sysStats.statusCode != 400 && sysStats.errorMessage != null && !sysStats.errorMessage.contains("Donation Mode")) {
                                    throw new FlaggedException(sysStats.errorMessage);
                                }
                                if (sysStats.values != null) {
                                    try {
                                        // The first value divided by 1000; example: 52340 gives
                                        // 52.34. A non-numeric value is ignored.
                                        double kwhs = Double.parseDouble(sysStats.values.get(0)) / 1000.0;
                                        entry.connection.setLifetimeEnergy(kwhs);
                                    } catch (NumberFormatException e) {}
                                }
                            }
                        }
                    } else if (flag == DataFlag.TypeLabel) {
                        // System info supplies name, type, coordinates and status interval by
                        // position.
                        entry.connection.addDataType(flag);

                        // Same tolerance rule as for lifetime energy.
                        PvoOutputApi.ApiResult sysInfo = PvoOutputApi.getSystemInfoFor(context, entry.inverter);
                        if (sysInfo.failed && sysInfo.statusCode != 400 && sysInfo.errorMessage != null && !sysInfo.errorMessage.contains("Donation Mode")) {
                            throw new FlaggedException(sysInfo.errorMessage);
                        }
                        if (sysInfo.values != null) {
                            List<String> stats = sysInfo.values;
                            if (!stats.isEmpty())
                                entry.connection.setPvoName(stats.get(0));
                            if (stats.size() >= 9)
                                entry.connection.setPvoType(stats.get(8));
                            // Coordinates need at least 15 fields and both positions non-blank.
                            if (stats.size() >= 15 && !stats.get(13).trim().equals("") && !stats.get(14).trim().equals("")) {
                                entry.connection.setLatitude(Double.parseDouble(stats.get(13)));
                                entry.connection.setLongitude(Double.parseDouble(stats.get(14)));
                            }
                            if (stats.size() >= 16) {
                                entry.connection.setStatusInterval(Integer.parseInt(stats.get(15)));
                            }
                        }
                    } else if (flag == DataFlag.SoftwareVersion) {
                        entry.connection.addDataType(flag);
                    }
                }
            } catch (Exception e) {
                // The first failing request stops the remaining types for this entry and is
                // recorded as its error.
                entry.recordError(e);
            }

            // Runs even after an error, so whatever arrived still satisfies actions.
            entry.resolveTypes(false);

            long endTime = new java.util.Date().getTime();
            // Seconds with two decimals, measured from before the loop.
            this.debugLog.append("pvo: ").append(String.format("%.2f", (endTime - startTime) / 1000f)).append("s").append(lineSeparator);
            this.debugLog.append(status);
        }
    }

    /**
     * The local pass. It reads cached statuses, outputs and events from the database over each
     * window, and marks archives and labels requested where the cache reaches back far enough.
     * Failures for one type are ignored and the next type is tried.
     */
    private void recordLocalData(UpdateBatch batch, DatabaseHelper helper) {
        for (UpdateBatch.InverterEntry entry: batch.getEntries()) {
            // Local windows use every action listing Local, shifted as for other non-inverter
            // sources.
            UpdateBatch.InverterEntry.SourceWindow localWindow = entry.getSourceWindow(InverterAction.ActionSource.Local);
            if (localWindow.types.isEmpty())
                continue;

            StringBuilder status = new StringBuilder();
            long startTime = new java.util.Date().getTime();

            // Each type has its own try, so one failing query does not stop the rest.
            for (DataFlag flag: localWindow.types) {
                try {
                    Dao<StatusEntity, Integer> statusDao = helper.getStatusEntityDao();
                    Dao<OutputEntity, Integer> outputDao = helper.getOutputEntityDao();
                    Dao<EventEntity, Integer> eventDao = helper.getEventEntityDao();
                    // Formatter for the log and status lines only.
                    final SimpleDateFormat ddfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                    if (flag == DataFlag.DayArchiveData) {
                        // Marked requested only when stored data begins on or before the window
                        // start; example: earliest day 5 and window start day 7 marks it, window
                        // start day 3 does not.
                        if (entry.inverter.getEarliestDayDate() != null && !entry.inverter.getEarliestDayDate().after(localWindow.dayStart.getTime()))
                            entry.markDayArchive();

                        debugLog.append("loc day: ").append(ddfmt.format(localWindow.dayStart.getTime())).append(" - ").append(ddfmt.format(localWindow.dayEnd.getTime())).append(lineSeparator);

                        // Statuses for this inverter between the window bounds, oldest first.
                        List<StatusEntity> dayEntities = statusDao.queryBuilder().orderBy("date_time", true).where().eq("inverter", entry.inverter).and().between("date_time", localWindow.dayStart.getTime(), localWindow.dayEnd.getTime()).query();
                        entry.addStatuses(dayEntities);

                        status.append("loc day count: ").append(dayEntities.size());
                        if (!dayEntities.isEmpty()) {
                            status.append(", ").append(ddfmt.format(dayEntities.get(0).getDateTime())).append(" - ").append(ddfmt.format(dayEntities.get(dayEntities.size() - 1).getDateTime()));
                        }
                        status.append(lineSeparator);
                    } else if (flag == DataFlag.MonthArchiveData) {
                        // Same coverage rule for months.
                        if (entry.inverter.getEarliestMonthDate() != null && !entry.inverter.getEarliestMonthDate().after(localWindow.monthStart.getTime()))
                            entry.markMonthArchive();

                        debugLog.append("loc month: ").append(ddfmt.format(localWindow.monthStart.getTime())).append(" - ").append(ddfmt.format(localWindow.monthEnd.getTime())).append(lineSeparator);

                        // Outputs for this inverter between the window bounds, oldest first.
                        List<OutputEntity> monthEntities = outputDao.queryBuilder().orderBy("date", true).where().eq("inverter", entry.inverter).and().between("date", localWindow.monthStart.getTime(), localWindow.monthEnd.getTime()).query();
                        entry.addOutputs(monthEntities);

                        status.append("loc month count: ").append(monthEntities.size());
                        if (!monthEntities.isEmpty()) {
                            status.append(", ").append(ddfmt.format(monthEntities.get(0).getDate())).append(" - ").append(ddfmt.format(monthEntities.get(monthEntities.size() - 1).getDate()));
                        }
                        status.append(lineSeparator);
                    } else if (flag == DataFlag.EventMonthData) {
                        // Same coverage rule for events.
                        if (entry.inverter.getEarliestEventDate() != null && !entry.inverter.getEarliestEventDate().after(localWindow.eventStart.getTime()))
                            entry.markEventArchive();

                        debugLog.append("loc event: ").append(ddfmt.format(localWindow.eventStart.getTime())).append(" - ").append(ddfmt.format(localWindow.eventEnd.getTime())).append(lineSeparator);

                        // Events ordered by counter and filtered to the batch's access level.
                        List<EventEntity> eventEntities = eventDao.queryBuilder().orderBy("counter", true).where().eq("inverter", entry.inverter).and().eq("user_group", getUserGroup(batch)).and().between("date_time", localWindow.eventStart.getTime(), localWindow.eventEnd.getTime()).query();
                        entry.addEvents(eventEntities);

                        status.append("loc event count: ").append(eventEntities.size());
                        if (!eventEntities.isEmpty()) {
                            status.append(", ").append(ddfmt.format(eventEntities.get(0).getDateTime())).append(" - ").append(ddfmt.format(eventEntities.get(eventEntities.size() - 1).getDateTime()));
                        }
                        status.append(lineSeparator);
                    } else if (flag == DataFlag.TypeLabel) {
                        // The local pass counts the label and version as requested without
                        // fetching them.
                        entry.markTypeLabel();
                    } else if (flag == DataFlag.SoftwareVersion) {
                        entry.markSoftwareVersion();
                    }
                } catch (Exception e) {
                    // The UtilsjException is built but not thrown, so the pass continues.
                    new com.workplacesystems.utilsj.UtilsjException(e);
                }
            }

            // Lets actions satisfied by cached data leave the batch before any connection is made.
            entry.resolveTypes(false);

            long endTime = new java.util.Date().getTime();
            this.debugLog.append("loc: ").append(String.format("%.2f", (endTime - startTime) / 1000f)).append("s").append(lineSeparator);
            this.debugLog.append(status);
        }
    }


    /**
     * Failure broadcast for each listed action, carrying the message and the debug log.
     */
    private void broadcastResults(ArrayList<InverterAction> actions, String errorMessage, GregorianCalendar f_start) {
        for (InverterAction action: actions) {
            Intent data = new Intent("inverter_data_updated");
            data.putExtra("inverter_data_updated_id", action.getId());

            if (f_start != null)
                data.putExtra("inverter_data_started_time", f_start.getTimeInMillis());

            data.putExtra("inverter_data_success", false);
            // A null message means the failure had no mapped text.
            data.putExtra("inverter_data_message", errorMessage);
            // Null when no run has started in this process yet.
            data.putExtra("inverter_data_debug", this.debugLog == null ? null : this.debugLog.toString());

            // Failure broadcasts carry wake locks too, so the receiver releases them on both
            // paths.
            attachWakeLocks(action, data);

            LocalBroadcastManager.getInstance(this.context).sendBroadcast(data);
        }
    }

    /**
     * Answers only the immediate queue; scheduled slots are left alone.
     */
    private void completeWithMessage(String errorMessage) {
        ArrayList<InverterAction> runActions = new ArrayList<InverterAction>();

        synchronized (InverterConnection.this) {
            // The queue is drained under the scheduler lock, so nothing is answered twice.
            runActions.addAll(immediateQueue);
            immediateQueue.clear();
        }

        broadcastResults(runActions, errorMessage, null);
    }

    /**
     * Adds both the inverter-data lock and the database lock for actions that need them.
     */
    private void attachWakeLocks(InverterAction action, Intent data) {
        if (action.needsWakeLock()) {
            InverterConnection.acquireWakeLock(context, data, "inverter_data_wake_lock_id");
            InverterConnection.acquireWakeLock(context, data, "database_data_wake_lock_id");
        }
    }

    /**
     * Takes a partial wake lock with no timeout and records its id in the intent under the given
     * key; it is held until released by that id.
     */
    public static void acquireWakeLock(Context c, Intent intent, String key) {
        synchronized (wakeLocks) {
            // Same wrap rule as the receiver: ids restart at 1 after overflow.
            int id = wakeLockId;
            wakeLockId++;
            if (wakeLockId <= 0) {
                wakeLockId = 1;
            }

            intent.putExtra(key, id);

            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "InverterUpdaterWakeLock");
            // Not reference counted, so one release frees it.
            wl.setReferenceCounted(false);
            // No timeout: the receiver of the broadcast has to release it.
            wl.acquire();
            wakeLocks.put(id, wl);
        }
    }

    /**
     * Releases the inverter-data lock only; the database lock is released with its own key.
     */
    public static boolean releaseDataWakeLock(Intent intent) {
        return releaseWakeLockById(intent, "inverter_data_wake_lock_id");
    }


    /**
     * Returns true whenever the intent carries a non-zero id under the key, even if no lock was
     * found; a null intent or missing id gives false.
     */
    public static boolean releaseWakeLockById(Intent intent, String key) {
        if (intent != null) {
            int id = intent.getIntExtra(key, 0);
            if (id != 0) {
                synchronized (wakeLocks) {
                    PowerManager.WakeLock l = wakeLocks.get(id);
                    if (l != null) {
                        l.release();
                        wakeLocks.remove(id);
                    } else {
                        Log.w("InverterConnection", "No active wake lock id #" + id);
                    }
                }

                // True also after a warning for an id with no lock.
                return true;
            }
        }

        return false;
    }

    /**
     * The stage notifications differ only in icon and text.
     */
    private void showConnectingNotification(OSWakefulService service) {
        service.showForegroundNotification(R.drawable.ic_bluetooth_white_24dp, R.string.notif_connection_bt_conecting_text);
    }

    private void showPvOutputNotification(OSWakefulService service) {
        service.showForegroundNotification(R.drawable.ic_file_download_white_24dp, R.string.notif_connection_pvo_text);
    }

    private void showConnectedNotification(OSWakefulService service) {
        service.showForegroundNotification(R.drawable.ic_bluetooth_connected_white_24dp, R.string.notif_connection_bt_connected_text);
    }

    /**
     * Keeps the current icon and restores the title text.
     */
    private void showDefaultNotification(OSWakefulService service) {
        service.updateStatus(R.string.notif_connection_title);
    }

    /**
     * True while the inverter's key is in the locating list.
     */
    public boolean isLocating(InverterEntity entity) {
        return locatingAddresses.contains(getLocationKey(entity));
    }

    /**
     * False while a request is pending, since the map then holds null for the key.
     */
    public boolean hasLocation(InverterEntity entity) {
        return locations.get(getLocationKey(entity)) != null;
    }

    /**
     * Daytime-only actions are ready when every inverter is in daylight at the next run time;
     * others, and those with no run time, are always ready.
     */
    public boolean isReadyToRun(InverterAction action) {
        if (!action.isDaytimeOnly())
            return true;

        GregorianCalendar alarmTime = action.getNextRunTime();
        if (alarmTime != null) {
            // Null inverters are skipped.
            for (InverterEntity inverter: action.getInverters()) {
                if (inverter != null && !isDaytime(alarmTime, inverter))
                    return false;
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * Without a location this is always true, so unlocated inverters never block daytime actions.
     */
    public boolean isDaytime(GregorianCalendar fromDate, InverterEntity inverter) {
        // Key lookup shared with the sunrise and sunset helpers below.
        Location location = locations.get(getLocationKey(inverter));

        if (location != null) {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            GregorianCalendar sunriseDate = SunTimes.nextSunrise(geoPoint, fromDate);
            GregorianCalendar sunsetDate = SunTimes.nextSunset(geoPoint, fromDate);

            //The next sunrise comes before the next sunset only at night
            if (sunriseDate.before(sunsetDate)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses this morning's sunrise during the day and the next sunrise at night. Returns null when
     * there is no location.
     */
    public GregorianCalendar getSunriseTime(GregorianCalendar fromDate, InverterEntity inverter) {
        Location location = locations.get(getLocationKey(inverter));

        if (location != null) {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            return isDaytime(fromDate, inverter)? SunTimes.previousSunrise(geoPoint, fromDate): SunTimes.nextSunrise(geoPoint, fromDate);
        }

        return null;
    }

    /**
     * Uses this evening's sunset during the day and the last sunset at night. Returns null when
     * there is no location.
     */
    public GregorianCalendar getSunsetTime(GregorianCalendar fromDate, InverterEntity inverter) {
        Location location = locations.get(getLocationKey(inverter));

        if (location != null) {
            GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            return isDaytime(fromDate, inverter)? SunTimes.nextSunset(geoPoint, fromDate): SunTimes.previousSunset(geoPoint, fromDate);
        }

        return null;
    }

    /**
     * One-shot listener for a location key: it stores the first fix, removes itself from every
     * provider and tells the application.
     */
    private class LocationUpdateListener implements LocationListener {
        private final String address;

        public LocationUpdateListener(String address) {
            this.address = address;
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.i("onLocationChanged", "Got location: " + location.toString());

            // Replaces the null placeholder for this key.
            locations.put(address, location);

            LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Removes this listener from every provider it was registered with.
            locationService.removeUpdates(this);

            ((OSApplication)context.getApplicationContext()).onLocationsUpdated();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * Drops the cached location and the locating mark, so the next request starts afresh.
     */
    public void forgetInverter(InverterEntity entity) {
        locatingAddresses.remove(getLocationKey(entity));
        locations.remove(getLocationKey(entity));
    }

    /**
     * Read-only view backed by the synchronized map.
     */
    public Map<String, Location> getLocations() { return Collections.unmodifiableMap(this.locations); }

    /**
     * The key is the Bluetooth address if non-blank, else the PVOutput system id if configured,
     * else null.
     */
    private String getLocationKey(InverterEntity inverter) {
        return (inverter.getAddress() != null && !inverter.getAddress().trim().equals(""))? inverter.getAddress(): (inverter.isPVOutputConfigured()? inverter.getPvoSysId(): null);
    }

    /**
     * Fills the location cache for one inverter. Auto-located inverters are seeded from the stored
     * location; with triggerRequest, the newest last known device fix is used, or a listener is
     * started. Other inverters use non-zero manual coordinates.
     */
    private void requestLocation(InverterEntity inverter, boolean triggerRequest) {
        Location cachedLocation = null;
        String address = getLocationKey(inverter);

        // Auto location applies to inverters with an address, or without PVOutput.
        if (inverter.isAutoLocation() && (inverter.getAddress() != null && !inverter.getAddress().trim().equals("") || !inverter.isPVOutputConfigured())) {
            // The stored location is used only if nothing is cached yet and a provider name is
            // stored.
            if (!locations.containsKey(address) && inverter.getLocationProvider() != null && !inverter.getLocationProvider().trim().isEmpty()) {
                cachedLocation = new Location(inverter.getLocationProvider());
                try {
                    cachedLocation.setLatitude(inverter.getLatitude());
                    cachedLocation.setLongitude(inverter.getLongitude());
                    cachedLocation.setAccuracy(inverter.getLocationAccuracy());

                    locations.put(address, cachedLocation);

                    ((OSApplication) context.getApplicationContext()).onLocationsUpdated();
                } catch (NumberFormatException ex) {
                }
            }

            // Live requests need the location feature and at least one enabled provider.
            if (triggerRequest && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // A provider counts only when its feature exists and it is enabled; passive is
                // checked only for being enabled.
                if ((context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                        (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ||
                        locationService.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    //It is possible that we have access to the location, but it is denied to this app.
                    if (PermissionUtils.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The null placeholder marks a pending request without replacing a known
                        // location.
                        if (!locations.containsKey(address))
                            locations.put(address, null);
                        // Marks the key as locating, so InverterEntry and the connection callback
                        // do not request again.
                        locatingAddresses.add(address);

                        Location gpsLocation = null;
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
                            gpsLocation = locationService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Location netLocation = null;
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK))
                            netLocation = locationService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        Location passiveLocation = locationService.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

                        // Missing fixes count as time 0 when comparing.
                        long gpsLocationTime = (gpsLocation == null) ? 0 : gpsLocation.getTime();
                        long netLocationTime = (netLocation == null) ? 0 : netLocation.getTime();
                        long passiveLocationTime = (passiveLocation == null) ? 0 : passiveLocation.getTime();

                        // The newest fix wins; example: gps 100, net 200 and passive 150 choose
                        // net. With equal times no fix wins and the stored location is used.
                        if (gpsLocation != null && (gpsLocationTime > netLocationTime) && (gpsLocationTime > passiveLocationTime)) {
                            Log.i("getInverterLocation", "Using last known gps location: " + gpsLocation.toString());
                        } else if (netLocation != null && (netLocationTime > gpsLocationTime) && (netLocationTime > passiveLocationTime)) {
                            Log.i("getInverterLocation", "Using last known net location: " + netLocation.toString());
                            gpsLocation = netLocation;
                        } else {
                            gpsLocation = cachedLocation;
                        }

                        // A passive fix strictly newer than both replaces the choice.
                        if (passiveLocation != null && (passiveLocationTime > gpsLocationTime) && (passiveLocationTime > netLocationTime)) {
                            Log.i("getInverterLocation", "Using last known passive location: " + passiveLocation.toString());
                            gpsLocation = passiveLocation;
                        }

                        // A chosen fix is stored at once, and the application is notified.
                        if (gpsLocation != null) {
                            locations.put(address, gpsLocation);

                            ((OSApplication) context.getApplicationContext()).onLocationsUpdated();
                        } else {
                            // Updates at most every 5000 ms or 1000 m, delivered on the main
                            // looper.
                            LocationUpdateListener listener = new LocationUpdateListener(address);
                            Log.i("getInverterLocation", "No last known location, starting listener.");
                            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && locationService.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                locationService.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1000, listener, Looper.getMainLooper());
                            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                                locationService.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1000, listener, Looper.getMainLooper());
                            if (locationService.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
                                locationService.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 1000, listener, Looper.getMainLooper());
                        }
                    }
                }
            }
        } else if (inverter.getLatitude() != 0 || inverter.getLongitude() != 0) {
            // Used when auto location is off, or for a PVOutput-only inverter, and at least one
            // coordinate is non-zero.
            Location manualLocation = new Location("manual");
            try {
                manualLocation.setLatitude(inverter.getLatitude());
                manualLocation.setLongitude(inverter.getLongitude());
            } catch (NumberFormatException ex) {
                return;
            }

            // Stored under the inverter's key; the application is then notified.
            locations.put(address, manualLocation);

            ((OSApplication)context.getApplicationContext()).onLocationsUpdated();
        }
    }
}
