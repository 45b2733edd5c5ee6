/*
 * Drives the data engine the way Android would, on Robolectric, using TestAction jobs whose
 * schedule and outcome each test sets. queueAction hands a job to the engine, and runServices then
 * plays the host: it runs each started OSWakefulService intent to completion on the test thread.
 * Due work reads the system through its sources and answers with an "inverter_data_updated"
 * broadcast, which updateFor looks up by action id. Work that is not yet due arms an alarm, which
 * the test fires itself. Because the engine is one object for the whole process, setUp empties it
 * and resets the database, the Bluetooth shadows and the InverterStandIn before each test.
 */
package au.com.daldarex.solar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.standin.InverterStandIn;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * The data engine as the host drives it: queued actions go through the wakeful service, alarms
 * are fired when due, and results come back as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * The address the InverterStandIn answers on. A system stored with it can be read over
     * Bluetooth.
     */
    private static final String STAND_IN = InverterStandIn.ADDRESS;
    /** A system out of reach: its Bluetooth connection fails. */
    private static final String UNREACHABLE = "00:80:25:00:00:97";

    private OSApplication app;
    private DatabaseHelper helper;
    private final List<Intent> updates = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updates.add(intent);
        }
    };

    /** An action whose schedule and outcome the test sets. */
    private static class TestAction extends InverterConnection.InverterAction {
        /**
         * A one-element list. With a null inverter it holds a single null, which is how the test
         * with no systems is built.
         */
        final List<InverterEntity> inverters;
        final List<DataFlag> types;
        final List<ActionSource> sources;
        /**
         * When the action is next due. execute moves it forward or clears it, and the engine reads
         * it through getScheduledTime.
         */
        GregorianCalendar next;
        /**
         * When positive, every execute moves next on by this many minutes from its previous value.
         */
        int stepMinutes = 0;
        /**
         * When positive, execute sets next to now plus this many seconds, ignoring stepMinutes,
         * which is how the live view behaves.
         */
        int fromNowSeconds = 0;
        boolean daytimeOnly = false;
        /**
         * Counts calls to execute, the runs in which the engine acted on the action.
         */
        int executed = 0;
        /**
         * Counts calls to performAction, which the tests treat as failed runs: a successful run
         * leaves it at 0.
         */
        int failed = 0;

        TestAction(InverterEntity inverter, GregorianCalendar next, List<ActionSource> sources, DataFlag... types) {
            this.inverters = Collections.singletonList(inverter);
            this.next = next;
            this.sources = sources;
            this.types = Arrays.asList(types);
        }

        @Override public Collection<InverterEntity> getInverters() { return inverters; }
        @Override public GregorianCalendar getScheduledTime() { return next; }
        @Override public Collection<DataFlag> getDataTypes() { return types; }
        @Override public Collection<ActionSource> getSources() { return sources; }
        @Override protected boolean isLocationDependent() { return daytimeOnly; }

        /**
         * Only the hour is set, so the minutes and seconds of now are kept: at 14:37:12 the start
         * is 00:37:12 today.
         */
        @Override protected GregorianCalendar getDayArchiveStart(InverterEntity entity) {
            GregorianCalendar start = new GregorianCalendar();
            start.set(Calendar.HOUR_OF_DAY, 0);
            return start;
        }

        @Override protected GregorianCalendar getDayArchiveEnd(InverterEntity entity) { return new GregorianCalendar(); }

        @Override public void performAction() { failed++; super.performAction(); }

        @Override public void execute() {
            executed++;
            // execute has three cases. It can set next from now, step next by minutes when it has
            // a time, or otherwise clear next so nothing more is scheduled.
            if (fromNowSeconds > 0) {
                next = new GregorianCalendar();
                next.add(Calendar.SECOND, fromNowSeconds);
            } else if (next != null && stepMinutes > 0)
                next.add(Calendar.MINUTE, stepMinutes);
            else
                next = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The engine is one object for the whole process; each test starts it empty.
        ProcessState.emptyEngine();

        app = (OSApplication) RuntimeEnvironment.getApplication();
        // the database updater's tasks run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ProcessState.restartDatabaseUpdater(app);
        helper = ProcessState.openEmptyDatabase(app);
        // The app reloads its systems from the freshly emptied database, so none from an earlier
        // test remain.
        app.reloadInverters();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("inverter_data_updated"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // Passwords and the clock of the InverterStandIn may have been changed by an earlier test,
        // such as the wrong-password one.
        InverterStandIn.at(STAND_IN).reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Exact alarms are allowed, so the engine arms one at the action's exact time, which the
        // first test compares to the millisecond.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        OpenHelperManager.releaseHelper();
    }

    private InverterEntity storeSystem(String address, double latitude, double longitude) throws Exception {
        InverterEntity inverter = new InverterEntity(address, null);
        inverter.setName("Test system");
        inverter.setAutoLocation(false);
        inverter.setLatitude(latitude);
        inverter.setLongitude(longitude);
        helper.getInverterEntityDao().create(inverter);
        return inverter;
    }

    /** Plays the host: starts each service Android would start and lets it finish its work. */
    private void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the engine's service is handled; any other started service is dropped from the
            // queue unrun.
            if (!InverterConnection.OSWakefulService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            // What the service's worker thread does with the intent, run here so the test waits for it.
            InverterConnection.OSWakefulService service = Robolectric.buildService(InverterConnection.OSWakefulService.class, intent)
                    .create().get();
            service.onHandleIntent(intent);
            // Broadcasts sent during the work are delivered now, so updates is complete once the
            // loop ends. The loop repeats while the work starts the service again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent updateFor(InverterConnection.InverterAction action) {
        Intent found = null;
        for (Intent intent : updates) {
            // The loop does not stop at a match, so the last update for the action wins. It
            // returns null when the action got none.
            if (intent.getIntExtra("inverter_data_updated_id", -1) == action.getId())
                found = intent;
        }
        return found;
    }

    private static List<InverterConnection.InverterAction.ActionSource> sources(InverterConnection.InverterAction.ActionSource... sources) {
        return Arrays.asList(sources);
    }

    /** A longitude where it is now solar midnight (night) or solar noon (day), on the equator. */
    private static double longitudeAt(boolean day) {
        GregorianCalendar utc = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        // The sun is overhead where the longitude is 15° east per hour still left before 12:00
        // UTC. At 03:30 UTC this gives (12 − 3.5) × 15 = 127.5°.
        double noon = (12.0 - utc.get(Calendar.HOUR_OF_DAY) - utc.get(Calendar.MINUTE) / 60.0) * 15.0;
        double longitude = day ? noon : noon + 180.0;
        // The sum is brought back into −180 to 180. Night at 03:30 UTC is 127.5 + 180 = 307.5, and
        // (307.5 + 540) % 360 − 180 = −52.5.
        return ((longitude + 540.0) % 360.0) - 180.0;
    }

    @Test
    public void queuedActionRunsThroughAlarmAndServiceAndReadsTheInverter() throws Exception {
        InverterEntity inverter = storeSystem(STAND_IN, 0, 0);
        GregorianCalendar due = new GregorianCalendar();
        // The action falls due one second ahead, so the first service run finds nothing to do yet.
        due.add(Calendar.SECOND, 1);
        TestAction action = new TestAction(inverter, due, sources(InverterConnection.InverterAction.ActionSource.Inverter),
                DataFlag.EnergyProduction, DataFlag.SpotACTotalPower, DataFlag.DayArchiveData);

        InverterConnection.getInstance().queueAction(action);
        runServices();

        // Nothing was due yet: the engine armed an alarm for the action's time.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm is armed for exactly the action's scheduled time, which depends on exact
        // alarms being allowed in setUp.
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());
        assertTrue(updates.isEmpty());

        // The test waits until 50 ms after the due time, so the action is due when the alarm is
        // fired.
        Thread.sleep(Math.max(0, due.getTimeInMillis() - System.currentTimeMillis() + 50));
        shadowOf(alarmManager).fireAlarm(alarm);
        runServices();

        Intent update = updateFor(action);
        assertNotNull(update);
        assertTrue(update.getBooleanExtra("inverter_data_success", false));
        InverterHistory history = (InverterHistory) update.getSerializableExtra("inverter_data");
        assertTrue(history.getLiveSource().hasFlag(DataFlag.EnergyProduction));
        // The database updater stored the day's readings.
        assertTrue(helper.getStatusEntityDao().countOf() > 0);
        assertEquals(1, action.executed);
        // The run succeeded, so performAction was never called.
        assertEquals(0, action.failed);
    }

    @Test
    public void noSystemsEndsInNoInverterConnection() {
        // No inverter and no schedule: the engine receives a list holding one null system and must
        // still answer with an update.
        TestAction action = new TestAction(null, null, sources(InverterConnection.InverterAction.ActionSource.Inverter), DataFlag.EnergyProduction);
        InverterConnection.getInstance().queueAction(action);
        runServices();

        Intent update = updateFor(action);
        assertFalse(update.getBooleanExtra("inverter_data_success", true));
        assertEquals(app.getString(R.string.no_inverter_connection), update.getStringExtra("inverter_data_message"));
    }

    @Test
    public void systemWithoutAddressEndsInConnectionError() throws Exception {
        // A system without a Bluetooth address cannot be connected to, and has nothing else to
        // read from.
        InverterEntity inverter = storeSystem(null, 0, 0);
        TestAction action = new TestAction(inverter, null, sources(InverterConnection.InverterAction.ActionSource.Inverter), DataFlag.EnergyProduction);
        InverterConnection.getInstance().queueAction(action);
        runServices();

        Intent update = updateFor(action);
        assertFalse(update.getBooleanExtra("inverter_data_success", true));
        assertEquals(app.getString(R.string.connection_error), update.getStringExtra("inverter_data_message"));
        // A failed run goes through performAction, which by default advances the action.
        assertEquals(1, action.failed);
    }

    @Test
    public void daytimeOnlyActionIsDeferredPastTheNight() throws Exception {
        // On the equator, at the longitude where it is now solar midnight. Its address is never
        // used, because its actions read only from Local.
        InverterEntity inverter = storeSystem(UNREACHABLE, 0, longitudeAt(false));
        // A first run from the local store teaches the engine where the system is.
        TestAction locate = new TestAction(inverter, null, sources(InverterConnection.InverterAction.ActionSource.Local), DataFlag.TypeLabel);
        InverterConnection.getInstance().queueAction(locate);
        runServices();
        assertTrue(InverterConnection.getInstance().hasLocation(inverter));

        // The action is due now, but it may run only in daylight, and stepMinutes of 30 lets the
        // engine move it forward.
        TestAction action = new TestAction(inverter, new GregorianCalendar(), sources(InverterConnection.InverterAction.ActionSource.Local), DataFlag.TypeLabel);
        action.daytimeOnly = true;
        action.stepMinutes = 30;
        InverterConnection.getInstance().queueAction(action);
        runServices();

        // It did not run at night; it was stepped on to its first run in daylight.
        assertEquals(null, updateFor(action));
        assertEquals(0, action.failed);
        // next is daylight and the half hour before it is not, so the engine stopped at the first
        // daylight step instead of going further.
        assertTrue(InverterConnection.getInstance().isDaytime(action.next, inverter));
        GregorianCalendar before = (GregorianCalendar) action.next.clone();
        before.add(Calendar.MINUTE, -30);
        assertFalse(InverterConnection.getInstance().isDaytime(before, inverter));
        assertTrue(InverterConnection.getInstance().isQueued(action));

        // One whose next run is counted from now (like the live view) cannot step past the night:
        // it leaves the schedule rather than holding the engine.
        TestAction live = new TestAction(inverter, new GregorianCalendar(), sources(InverterConnection.InverterAction.ActionSource.Local), DataFlag.TypeLabel);
        live.daytimeOnly = true;
        // Each execute moves next to five seconds from now, so stepping it never gets past the
        // night.
        live.fromNowSeconds = 5;
        InverterConnection.getInstance().queueAction(live);
        runServices();
        assertEquals(null, updateFor(live));
        assertFalse(InverterConnection.getInstance().isQueued(live));
    }

    @Test
    public void successfulActionIsRescheduledOnItsNextAlarm() throws Exception {
        // It is now solar noon at this longitude, so the Local run goes ahead at once.
        InverterEntity inverter = storeSystem(UNREACHABLE, 0, longitudeAt(true));
        TestAction action = new TestAction(inverter, new GregorianCalendar(), sources(InverterConnection.InverterAction.ActionSource.Local), DataFlag.TypeLabel);
        action.stepMinutes = 15;
        InverterConnection.getInstance().queueAction(action);
        runServices();

        assertTrue(updateFor(action).getBooleanExtra("inverter_data_success", false));
        assertEquals(1, action.executed);
        assertEquals(0, action.failed);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // After the successful run, execute moved next on by 15 minutes, and the engine armed the
        // alarm for that time.
        assertEquals(action.next.getTimeInMillis(), shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void eachSystemOfABatchGetsItsStoredReadings() throws Exception {
        // The first system is read from its inverter only, so it has nothing to load from the database.
        InverterEntity read = storeSystem(STAND_IN, 0, 0);
        // The second system is never reached over Bluetooth; its readings come only from the
        // database.
        InverterEntity stored = storeSystem(UNREACHABLE, 0, 0);
        GregorianCalendar earlier = new GregorianCalendar();
        // The stored reading is taken ten minutes ago, so it falls inside today's archive window
        // from getDayArchiveStart to now.
        earlier.add(Calendar.MINUTE, -10);
        stored.setEarliestDayDate(new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime());
        helper.getInverterEntityDao().update(stored);
        helper.getStatusEntityDao().create(new StatusEntity(stored, earlier.getTime()));
        TestAction first = new TestAction(read, null, sources(InverterConnection.InverterAction.ActionSource.Inverter), DataFlag.EnergyProduction);
        TestAction second = new TestAction(stored, null, sources(InverterConnection.InverterAction.ActionSource.Local), DataFlag.DayArchiveData);
        // Both actions are queued before the services run, so the engine handles them together.
        // Each must still get its own update.
        InverterConnection.getInstance().queueAction(first);
        InverterConnection.getInstance().queueAction(second);
        runServices();

        assertTrue(updateFor(first).getBooleanExtra("inverter_data_success", false));
        assertTrue(updateFor(second).getBooleanExtra("inverter_data_success", false));
        // The second system's history holds exactly its one stored reading, and none of the first
        // system's readings.
        assertEquals(1, ((InverterHistory) updateFor(second).getSerializableExtra("inverter_data")).getStatusMap().size());
    }

    @Test
    public void rootThatFailedIsSkippedUnlessTheInverterIsRequired() throws Exception {
        InverterEntity inverter = storeSystem(UNREACHABLE, 0, 0);
        // Every socket to an address other than the stand-in's fails to connect.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNREACHABLE)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("out of range"));
        // The socket is created only to reach the shadow and set the failure, then closed at once.
        socket.close();
        List<InverterConnection.InverterAction.ActionSource> withLocal = sources(
                InverterConnection.InverterAction.ActionSource.Inverter, InverterConnection.InverterAction.ActionSource.Local);

        TestAction first = new TestAction(inverter, null, withLocal, DataFlag.DayArchiveData);
        InverterConnection.getInstance().queueAction(first);
        runServices();
        // The first run tries the inverter and fails, so its debug text carries "inv: ".
        assertTrue(updateFor(first).getStringExtra("inverter_data_debug").contains("inv: "));

        TestAction second = new TestAction(inverter, null, withLocal, DataFlag.DayArchiveData);
        InverterConnection.getInstance().queueAction(second);
        runServices();
        // The failure is remembered, and Local is also a source, so the second run skips the
        // inverter and "inv: " is missing.
        assertFalse(updateFor(second).getStringExtra("inverter_data_debug").contains("inv: "));

        TestAction required = new TestAction(inverter, null, sources(InverterConnection.InverterAction.ActionSource.Inverter), DataFlag.DayArchiveData);
        InverterConnection.getInstance().queueAction(required);
        runServices();
        // When Inverter is the only source, the inverter is tried again despite the earlier
        // failure.
        assertTrue(updateFor(required).getStringExtra("inverter_data_debug").contains("inv: "));
    }

    @Test
    public void wrongPasswordEndsInLoginFailedAndIsTriedAgainNextTime() throws Exception {
        // The InverterStandIn now accepts other passwords than the app sends, so its log-on is
        // refused. setUp's reset restores them for later tests.
        InverterStandIn.at(STAND_IN).setPasswords("9999", "1111");
        InverterEntity inverter = storeSystem(STAND_IN, 0, 0);
        List<InverterConnection.InverterAction.ActionSource> withLocal = sources(
                InverterConnection.InverterAction.ActionSource.Inverter, InverterConnection.InverterAction.ActionSource.Local);

        TestAction first = new TestAction(inverter, null, withLocal, DataFlag.DayArchiveData);
        InverterConnection.getInstance().queueAction(first);
        runServices();
        // A refused log-on gives the login-failed message, not the connection error.
        assertEquals(app.getString(R.string.os_login_failed), updateFor(first).getStringExtra("inverter_data_message"));

        // Unlike a connection that failed, a refused log-on is not remembered: the next run tries.
        TestAction second = new TestAction(inverter, null, withLocal, DataFlag.DayArchiveData);
        InverterConnection.getInstance().queueAction(second);
        runServices();
        // The second run tries the inverter again, shown by "inv: " in its debug text.
        assertTrue(updateFor(second).getStringExtra("inverter_data_debug").contains("inv: "));
    }
}
