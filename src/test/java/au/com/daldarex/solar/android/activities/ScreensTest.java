package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.standin.InverterStandIn;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The data screens as the user reaches them from the app's start, with one system whose
 * Bluetooth address is the inverter stand-in's. The stand-in's clock stands at noon, so its
 * readings are known: 5000 W AC, strings of 2865 W and 2344 W, 1667 W per phase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ScreensTest {
    private OSApplication app;
    private SharedPreferences prefs;
    private AppActivity activity;
    private InverterEntity system;

    @Before
    public void setUp() throws Exception {
        InverterConnection engine = InverterConnection.getInstance();
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(engine, "alarms")).clear();
        ((java.util.List<?>) ReflectionHelpers.getField(engine, "immediateQueue")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(engine, "connectedInverters")).clear();

        app = (OSApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        GregorianCalendar noon = new GregorianCalendar();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        InverterStandIn.at(InverterStandIn.ADDRESS).reset();
        InverterStandIn.at(InverterStandIn.ADDRESS).setClock(noon.getTimeInMillis());

        system = new InverterEntity(InverterStandIn.ADDRESS, null);
        system.setName("Roof");
        system.setAutoLocation(false);
        system.setLatitude(-27.5);
        system.setLongitude(153.0);
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            helper.getInverterEntityDao().create(system);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @After
    public void tearDown() {
        InverterStandIn.at(InverterStandIn.ADDRESS).reset();
    }

    /** Plays the host: starts the data service Android would start and runs the main looper. */
    private void pump() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null
                        || !InverterConnection.OSWakefulService.class.getName().equals(intent.getComponent().getClassName()))
                    continue;
                InverterConnection.OSWakefulService service = Robolectric.buildService(InverterConnection.OSWakefulService.class, intent)
                        .create().startCommand(0, 1).get();
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            Thread.sleep(20);
        }
    }

    private AppActivity start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        pump();
        return activity;
    }

    private AbstractFragment open(int navPosition) throws Exception {
        ReflectionHelpers.callInstanceMethod(activity, "selectNavItem",
                ReflectionHelpers.ClassParameter.from(int.class, navPosition));
        pump();
        return screen();
    }

    private AbstractFragment screen() {
        return (AbstractFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    /** The texts of the views with this id on the screen, in layout order. */
    private List<String> texts(int id) {
        List<String> found = new ArrayList<String>();
        collect(activity.findViewById(R.id.content_frame), id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        if (view.getId() == id && view instanceof TextView)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** The value shown next to a label in the grid cards. */
    private List<String> values(int labelRes) {
        List<String> labels = texts(R.id.spotLabel);
        List<String> values = texts(R.id.spotValue);
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < labels.size(); i++)
            if (labels.get(i).equals(app.getString(labelRes)))
                found.add(values.get(i));
        return found;
    }

    @Test
    public void liveShowsTheStandInsPowerEnergyStringsAndPhases() throws Exception {
        start();
        assertTrue(screen() instanceof LiveFragment);

        assertEquals("[5000]", values(R.string.live_power).toString());
        assertEquals("[45.0]", values(R.string.live_temperature_c).toString());
        // Today: 5000 W * 12 h / pi up to noon = 19.099 kWh.
        assertEquals("[19.099]", values(R.string.live_today).toString());
        // Power per string, then per phase (phase 1 only by default), each with its voltage.
        assertEquals("[2865, 2344, 1667]", values(R.string.live_pdc).toString());
        assertEquals("[230.00]", values(R.string.live_udc_v).subList(2, 3).toString());
        assertEquals("[String 1, String 2]", texts(R.id.string_title).subList(0, 2).toString());
    }

    @Test
    public void connectKeepsRefreshingAtTheLiveRefreshTimeAndDisconnectStops() throws Exception {
        prefs.edit().putString("os.live_refresh_time", "30").commit();
        start();
        LiveFragment live = (LiveFragment) screen();

        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bluetooth));
        pump();
        assertTrue(prefs.getBoolean("os.live_connected", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        long next = live.getConnection().getScheduledTime().getTimeInMillis() - System.currentTimeMillis();
        assertTrue("next refresh in " + next + " ms", next > 20000 && next <= 30000);
        assertTrue(InverterConnection.getInstance().isQueued(live.getConnection()));

        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bluetooth_disconnect));
        pump();
        assertFalse(prefs.getBoolean("os.live_connected", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertNull(live.getConnection().getScheduledTime());
        assertFalse(InverterConnection.getInstance().isQueued(live.getConnection()));
    }
}
