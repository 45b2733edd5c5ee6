/*
 * Robolectric tests of the CSV export, run in name order. `setUp` clears the process-wide state
 * earlier tests may have left, resets InverterStandIn, and makes Bluetooth look available. It also
 * registers `receiver`, so every `inverter_data_updated` broadcast lands in `updates`. `export`
 * starts a `CsvExportTask` and `runUntilFinished` acts as the host, creating the services the app
 * asks for until the task ends. `history` then picks the engine's answer for this export by its
 * action id, so the file's row count can be checked against the readings. The last test skips the
 * engine and feeds the task a hand-built history by broadcast.
 */
package au.com.daldarex.solar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.PvoOutputApi;
import au.com.daldarex.solar.standin.InverterStandIn;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import pvoutput.PvOutputServer;

/**
 * CSV export: the task asks the engine for the range, the engine reads the inverter stand-in, and
 * the task writes one row per reading it got back.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CsvExportTest {
    /** The Bluetooth address at which the inverter stand-in answers. */
    private static final String STAND_IN = "00:80:25:00:00:01";

    private OSApplication app;
    private Activity activity;
    /** Held for the whole test, so every use of the database, the app's too, reaches this test's. */
    private DatabaseHelper helper;
    /**
     * Every update broadcast in arrival order; `history()` scans it for the export's own action
     * id.
     */
    private final List<Intent> updates = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updates.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Static engine, database and task state outlives a test in the same process, so it is
        // cleared before anything else runs.
        ProcessState.forgetDatabaseHelper();
        ProcessState.emptyEngine();
        ProgressAsyncTask.setCurrent(null);
        // an earlier test in this sandbox may have changed the stand-in's passwords or clock
        InverterStandIn.at(STAND_IN).reset();

        app = (OSApplication) RuntimeEnvironment.getApplication();
        ProcessState.restartDatabaseUpdater(app);
        // Bluetooth is declared, permitted and switched on, and exact alarms are allowed, so the
        // app can reach InverterStandIn.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Registered before any export starts so no update is missed; `tearDown` unregisters it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("inverter_data_updated"));
        // A real set-up Activity for the task to report to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = ProcessState.openEmptyDatabase(app);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Background database writes finish before the helper is released, so they never hit a
        // closed database.
        ProcessState.awaitDatabaseUpdater();
        OpenHelperManager.releaseHelper();
    }

    private InverterEntity storeSystem(String address, String pvoutputId) throws Exception {
        InverterEntity inverter = new InverterEntity(address, pvoutputId);
        inverter.setName("Roof");
        // Automatic location is off, so storing the system starts no location lookup.
        inverter.setAutoLocation(false);
        helper.getInverterEntityDao().create(inverter);
        return inverter;
    }

    /** Plays the host: starts the services the app asks for and lets them work, until the task ends. */
    private void runUntilFinished() throws Exception {
        // The loop gives up after 30 s; the `assertNull` at the end then fails instead of the test
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        while (ProgressAsyncTask.getCurrent() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Robolectric only records service starts, so each one is created and run here by
            // hand.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(CSVExportService.class.getName())) {
                    Robolectric.buildService(CSVExportService.class, intent).create().startCommand(0, 1);
                } else if (name.equals(InverterConnection.OSWakefulService.class.getName())) {
                    InverterConnection.OSWakefulService service = Robolectric.buildService(
                            InverterConnection.OSWakefulService.class, intent).create().startCommand(0, 1).get();
                    // `OSWakefulService` handles its intent on a worker looper (`mServiceLooper`,
                    // read by reflection), which has to be idled for the read to run.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                // Results the service posted to the main thread are delivered before the next
                // service is looked at.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives the task's background thread time to move on between rounds.
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ProgressAsyncTask.getCurrent());
    }

    private InverterConnection.InverterAction exportAction;

    private List<String> export(InverterEntity inverter, boolean detailed) throws Exception {
        // a new document each time, as the picker creates one
        File file = new File(app.getCacheDir(), "export" + inverter.getId() + ".csv");
        // Whole past days, picked as the date picker gives them (midnight): yesterday's readings,
        // or the daily totals of the three days up to yesterday.
        GregorianCalendar now = new GregorianCalendar();
        // Midnight yesterday. On the first of a month, `DAY_OF_MONTH - 1` is 0, which the lenient
        // calendar turns into the last day of the previous month.
        GregorianCalendar to = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH) - 1);
        GregorianCalendar from = (GregorianCalendar) to.clone();
        // Detailed: from equals to, which is one day. Totals: two days earlier, which is three
        // days, for example the 1st to the 3rd.
        from.add(Calendar.DAY_OF_YEAR, detailed ? 0 : -2);
        CsvExportTask task = new CsvExportTask(activity, inverter, Uri.fromFile(file), from, to, detailed);
        // The task's action carries the id its update broadcast will bear.
        exportAction = ReflectionHelpers.getField(task, "connectionCallback");
        task.execute();
        runUntilFinished();
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /** The readings the engine answered the export with. */
    private InverterHistory history() {
        for (Intent update : updates) {
            // The `-1` default covers updates with no id; only the export's own action is taken.
            if (update.getIntExtra("inverter_data_updated_id", -1) == exportAction.getId()) {
                // The engine's message becomes the failure text if the read did not succeed.
                assertTrue(update.getStringExtra("inverter_data_message"), update.getBooleanExtra("inverter_data_success", false));
                return (InverterHistory) update.getSerializableExtra("inverter_data");
            }
        }
        throw new AssertionError("no update for the export");
    }

    @Test
    public void detailedExportWritesOneRowPerReadingOfADay() throws Exception {
        List<String> lines = export(storeSystem(STAND_IN, null), true);
        assertEquals("Date,Time,Power (W),Energy (Wh)", lines.get(0));
        int readings = history().getStatusMap().size();
        assertTrue(readings > 0);
        // One row per reading plus the header line.
        assertEquals(readings + 1, lines.size());
        // Date as yyyyMMdd, time as HH:mm, then power and energy as whole numbers.
        assertTrue(lines.get(1).matches("\\d{8},\\d\\d:\\d\\d,\\d+,\\d+"));
    }

    @Test
    public void totalsExportWritesOneRowPerPickedDay() throws Exception {
        assertTotalsOfThePickedDays(storeSystem(STAND_IN, null));

        // A PVOutput-only system, whose PVOutput holds outputs from the day before the range to today.
        PvOutputServer server = PvOutputServer.start("127.0.0.1", 0, "1234:secret");
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("pvoutput.host", "http://127.0.0.1:" + server.getPort()).putBoolean("pvoutput.have_account", true)
                    .putString("pvoutput.system_id", "1234").putString("pvoutput.system_key", "secret").commit();
            // No Bluetooth address, only a PVOutput system id, so the totals come from PVOutput.
            InverterEntity pvoutput = storeSystem(null, "1234");
            GregorianCalendar day = new GregorianCalendar();
            // Starting five days back and adding one day before each entry yields four days ago
            // through today, each with 10.
            day.add(Calendar.DAY_OF_YEAR, -5);
            StringBuilder batch = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                day.add(Calendar.DAY_OF_YEAR, 1);
                batch.append(i == 0 ? "" : ";").append(new SimpleDateFormat("yyyyMMdd").format(day.getTime())).append(",10");
            }
            // The outputs are in place before the export reads them back.
            assertFalse(PvoOutputApi.addBatchOutput(app, pvoutput, batch.toString()).failed);
            assertTotalsOfThePickedDays(pvoutput);
        } finally {
            server.stop();
        }
    }

    /** The daily export of the three days up to yesterday: a row for each, in order. */
    private void assertTotalsOfThePickedDays(InverterEntity inverter) throws Exception {
        List<String> lines = export(inverter, false);
        // Three days requested, three daily outputs returned.
        assertEquals(3, history().getOutputMap().size());
        assertEquals("Date,Energy (Wh)", lines.get(0));
        assertEquals(4, lines.size());
        GregorianCalendar day = new GregorianCalendar();
        // Starting at minus four and adding one day before each check gives rows for three, two
        // and one days ago, in that order.
        day.add(Calendar.DAY_OF_YEAR, -4);
        for (int i = 1; i < 4; i++) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            assertTrue(lines.get(i).matches(new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + ",\\d+"));
        }
    }

    @Test
    public void failedReadEndsInConnectionErrorAndLeavesTheFileAlone() throws Exception {
        File file = new File(app.getCacheDir(), "failed.csv");
        // A system with neither an address nor a PVOutput id, so the read has nothing to reach.
        new CsvExportTask(activity, storeSystem(null, null), Uri.fromFile(file),
                new GregorianCalendar(), new GregorianCalendar(), true).execute();
        runUntilFinished();
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The file is only created once the read succeeds.
        assertFalse(file.exists());
    }

    @Test
    public void rowsTakeLiveThenInverterThenPvoutputValues() throws Exception {
        InverterEntity inverter = storeSystem(null, null);
        final CsvExportTask task = new CsvExportTask(activity, inverter, Uri.fromFile(new File(app.getCacheDir(), "rows.csv")),
                new GregorianCalendar(), new GregorianCalendar(), true);
        InverterHistory history = new InverterHistory(inverter, new GregorianCalendar());
        GregorianCalendar time = new GregorianCalendar(2020, Calendar.MARCH, 5, 9, 0);
        StatusEntity live = new StatusEntity(inverter, time.getTime());
        live.addSource(DataSource.Live);
        live.setLivePower(1200);
        // 1.23456 kWh is 1234.56 Wh, which is written rounded as 1235.
        live.setLiveDayEnergy(1.23456);
        time.add(Calendar.MINUTE, 5);
        StatusEntity stored = new StatusEntity(inverter, time.getTime());
        stored.addSource(DataSource.Inverter);
        stored.setPower(1300);
        stored.setDayEnergy(1.3);
        // Each status is 5 minutes after the last and has a different source: live, inverter,
        // PVOutput.
        time.add(Calendar.MINUTE, 5);
        StatusEntity pvo = new StatusEntity(inverter, time.getTime());
        pvo.addSource(DataSource.PVOutput);
        pvo.setPvoPower(900);
        pvo.setPvoDayEnergy(1.4);
        for (StatusEntity status : new StatusEntity[]{live, stored, pvo})
            history.getStatusMap().put(status.getDateTime(), status);

        // The engine's answer is played here: the export waits for the update of its own action.
        final boolean[] written = new boolean[1];
        Thread export = new Thread() {
            @Override
            public void run() {
                // Blocks until the update for its own action arrives, then writes the file.
                written[0] = task.exportInBackground();
            }
        };
        export.start();
        InverterConnection.InverterAction action = ReflectionHelpers.getField(task, "connectionCallback");
        long end = System.currentTimeMillis() + 10000;
        // The broadcast has to follow the queuing of the action, or the task would never see its
        // own update; the wait gives up after 10 s.
        while (!InverterConnection.getInstance().isQueued(action) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("inverter_data_updated")
                .putExtra("inverter_data_updated_id", action.getId())
                .putExtra("inverter_data_success", true)
                .putExtra("inverter_data", history));
        // `LocalBroadcastManager` delivers through the main looper, so it is idled to hand the
        // update to the task.
        shadowOf(Looper.getMainLooper()).idle();
        export.join(10000);

        assertTrue(written[0]);
        List<String> lines = Files.readAllLines(new File(app.getCacheDir(), "rows.csv").toPath(), StandardCharsets.UTF_8);
        // Live values: power 1200, with 1.23456 kWh written as 1235 Wh.
        assertEquals("20200305,09:00,1200,1235", lines.get(1));
        // Inverter values: power 1300, with 1.3 kWh written as 1300 Wh.
        assertEquals("20200305,09:05,1300,1300", lines.get(2));
        // PVOutput values: power 900, with 1.4 kWh written as 1400 Wh.
        assertEquals("20200305,09:10,900,1400", lines.get(3));
    }
}
