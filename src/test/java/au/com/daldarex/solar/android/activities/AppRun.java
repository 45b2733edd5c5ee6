package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.android.ProcessState;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pvoutput.PvOutputServer;

/**
 * What the systems and PVOutput tests share: the app with Bluetooth and location, the PVOutput
 * stand-in on 127.0.0.1 with the app pointed at it, and the host's part (starting services,
 * running the main looper) while the app's tasks work in the background.
 */
class AppRun {
    /** The Bluetooth address at which the inverter stand-in answers. */
    static final String STAND_IN = "00:80:25:00:00:01";

    final OSApplication app;
    final SharedPreferences prefs;
    final PvOutputServer server;
    /** Held for the whole run, so the database stays open between the app's own uses. */
    final DatabaseHelper helper;

    /** Starts the stand-in with the given systems (id:key:donation:name:lat:lon:interval). */
    AppRun(String... systems) throws Exception {
        ProcessState.emptyEngine();
        ProgressAsyncTask.setCurrent(null);
        // Work a failed test left blocked may still hold the last test's database open.
        ProcessState.forgetDatabaseHelper();

        app = (OSApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The device's battery state, which Android keeps as a sticky broadcast: on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));

        helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        server = PvOutputServer.start("127.0.0.1", 0, systems);
        prefs.edit().putString("pvoutput.host", "http://127.0.0.1:" + server.getPort())
                .putBoolean("pvoutput.have_account", true)
                .putString("pvoutput.system_id", systems[0].split(":")[0])
                .putString("pvoutput.system_key", systems[0].split(":")[1]).commit();
    }

    /** Lets the app's background work on the database finish before the next test starts. */
    void stop() {
        long end = System.currentTimeMillis() + 10000;
        while ((Integer) ReflectionHelpers.getStaticField(OpenHelperManager.class, "instanceCount") > 1
                && System.currentTimeMillis() < end) {
            runServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        OpenHelperManager.releaseHelper();
        server.stop();
    }

    /** Plays the host: starts each data service Android would start and lets it finish. */
    void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !InverterConnection.OSWakefulService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            InverterConnection.OSWakefulService service = Robolectric.buildService(InverterConnection.OSWakefulService.class, intent)
                    .create().startCommand(0, 1).get();
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps the host running while background work goes on, until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            runServices();
            Thread.sleep(20);
        }
        runServices();
    }

    /** Keeps the main looper going while a task works in the background, until it has finished. */
    static void finishTask(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (ProgressAsyncTask.getCurrent() != null && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ProgressAsyncTask.getCurrent());
    }

    /** Collects the local broadcasts of an action. */
    List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    InverterEntity store(InverterEntity inverter) throws Exception {
        inverters().create(inverter);
        return inverter;
    }

    void store(StatusEntity status) throws Exception {
        helper.getStatusEntityDao().create(status);
    }

    void store(OutputEntity output) throws Exception {
        helper.getOutputEntityDao().create(output);
    }

    long rows(Class<?> entity, InverterEntity inverter) throws Exception {
        Dao<?, Integer> dao = entity == StatusEntity.class ? helper.getStatusEntityDao() : helper.getOutputEntityDao();
        return dao.queryBuilder().where().eq("inverter", inverter).countOf();
    }

    Dao<InverterEntity, Integer> inverters() throws Exception {
        return helper.getInverterEntityDao();
    }
}
