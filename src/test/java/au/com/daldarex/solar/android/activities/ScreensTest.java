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
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.standin.InverterStandIn;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

/**
 * The data screens as the user reaches them from the app's start, with one system whose
 * Bluetooth address is the inverter stand-in's. The stand-in's clock stands at noon, so its
 * readings are known: 5000 W AC, strings of 2865 W and 2344 W, 1667 W per phase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ScreensTest {
    /**
     * The readings end at the time the screen asks, so here it is half past noon or a little later,
     * whenever the tests run, in a zone of whole half hours as the stand-in's 5-minute archive needs.
     */
    private static final String HALF_PAST_NOON;
    static {
        // Minutes of the UTC day, less 750 (12:30), floored to half hours and negated, give the
        // zone offset in minutes that puts local time between 12:30 and 12:59. At 09:10 UTC: 550 -
        // 750 = -200, floorDiv by 30 is -7, offset +210 (GMT+03:30), local 12:40. At 20:00 UTC:
        // 450, 15, offset -450, local 12:30. Offsets run from -660 to +750 minutes. The offset is
        // fixed when the class loads, so later tests in a long run see a later local time.
        int offset = -Math.floorDiv((int) (System.currentTimeMillis() % 86400000L / 60000) - 750, 30) * 30;
        // The sign goes only in the prefix, and hours and minutes come from the absolute value as
        // two digits each, for example GMT-07:30.
        HALF_PAST_NOON = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    private OSApplication app;
    private SharedPreferences prefs;
    /**
     * Set only by start; tearDown winds the activity down only when a test started it.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    /**
     * The stored system; a test that changes it before start writes it back through the DAO
     * itself.
     */
    private InverterEntity system;

    @Before
    public void setUp() throws Exception {
        // The engine is a singleton that outlives each test, so its alarms, pending immediate
        // actions and connected inverters are emptied through reflection before this test queues
        // anything.
        InverterConnection engine = InverterConnection.getInstance();
        ((Map<?, ?>) ReflectionHelpers.getField(engine, "alarms")).clear();
        ((List<?>) ReflectionHelpers.getField(engine, "immediateQueue")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(engine, "connectedInverters")).clear();

        app = (OSApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The system's sticky battery state, which the scheduled uploads read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        // Set before the calendar below is built, so its fields are read in the half-past-noon
        // zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(HALF_PAST_NOON));
        GregorianCalendar noon = new GregorianCalendar();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);
        // Reset first, so passwords or a clock left by an earlier test do not carry over.
        InverterStandIn.at(InverterStandIn.ADDRESS).reset();
        InverterStandIn.at(InverterStandIn.ADDRESS).setClock(noon.getTimeInMillis());

        system = new InverterEntity(InverterStandIn.ADDRESS, null);
        system.setName("Roof");
        // Automatic location is off; the details test expects the coordinates set here and
        // Provider=manual.
        system.setAutoLocation(false);
        system.setSyncInverterTime(false);
        // On the equator where it is now solar noon, so the live refresh is not held for daylight.
        GregorianCalendar utc = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        // Solar noon moves 15 degrees of longitude per hour, so the longitude where it is noon now
        // is 15 times the hours left until 12:00 UTC. At 09:10 UTC: (12 - 9 - 10/60) * 15 = 42.5
        // degrees east. At 20:00 UTC: -120.
        double longitude = (12.0 - utc.get(Calendar.HOUR_OF_DAY) - utc.get(Calendar.MINUTE) / 60.0) * 15.0;
        system.setLatitude(0);
        // Adding 540 keeps the value positive before the remainder, and subtracting 180 maps it
        // into [-180, 180). For 42.5: 582.5 % 360 = 222.5, back to 42.5. The 180 that 00:00 UTC
        // gives becomes -180.
        system.setLongitude(((longitude + 540.0) % 360.0) - 180.0);
        // ORMLite counts helper users, so each getHelper is paired with releaseHelper in finally,
        // even when create throws.
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            helper.getInverterEntityDao().create(system);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @After
    public void tearDown() {
        // The screen goes away, so its receivers do not hear the next test's broadcasts.
        if (controller != null)
            controller.pause().stop().destroy();
        InverterStandIn.at(InverterStandIn.ADDRESS).reset();
    }

    /** Plays the host: starts the data service Android would start and runs the main looper. */
    private void pump() throws Exception {
        // Ten rounds. Each advances the main looper by 50 ms, running what falls due, then runs
        // every service start queued meanwhile. Work a service posts back to the main thread is
        // picked up by the next round.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            // getNextStartedService removes each intent it returns, so the inner loop ends when
            // none are left, and an intent skipped here is gone.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Only starts of the wakeful data service are run. Any other started service, and
                // an intent without a component, is dropped.
                if (intent.getComponent() == null
                        || !InverterConnection.OSWakefulService.class.getName().equals(intent.getComponent().getClassName()))
                    continue;
                // Robolectric does not run started services by itself, so each intent gets a fresh
                // service: create, then onStartCommand with flags 0 and start id 1.
                ServiceController<InverterConnection.OSWakefulService> service =
                        Robolectric.buildService(InverterConnection.OSWakefulService.class, intent).create().startCommand(0, 1);
                // The service handles intents on the looper it keeps in mServiceLooper; idling it
                // runs every task queued there before returning.
                Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                shadowOf(worker).idle();
                // The service has stopped itself; the host destroys it, which ends its thread.
                service.destroy();
            }
            // A real 20 ms pause gives threads outside the loopers, such as a share receiver's
            // query, time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /**
     * setup takes the activity through create, start, post-create, resume and visible. The pump
     * then lets the first screen load its data.
     */
    private AppActivity start() throws Exception {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Taps the drawer item with this title, as the user does. */
    private AbstractFragment open(String title) throws Exception {
        // Every drawer item whose title matches is clicked; rows without a title view are passed
        // over.
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView label = (TextView) items.getChildAt(i).findViewById(R.id.title);
            if (label != null && label.getText().toString().equals(title))
                items.getChildAt(i).performClick();
        }
        // Two pumps, twenty rounds in all, give the fragment switch and the data requests it
        // starts time to finish before the screen is read.
        pump();
        pump();
        return screen();
    }

    private AbstractFragment screen() {
        // Null when no fragment carries the tag, which makes the tests' instanceof checks fail.
        return (AbstractFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    /** The texts of the views with this id on the screen, in layout order. */
    private List<String> texts(int id) {
        List<String> found = new ArrayList<String>();
        // Only views under content_frame are searched. The search is depth first in child order,
        // which yields layout order.
        collect(activity.findViewById(R.id.content_frame), id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // A view with the id that is not a TextView adds nothing, but its children are still
        // searched.
        if (view.getId() == id && view instanceof TextView)
            found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), id, found);
    }

    /** The value shown next to a label in the grid cards. */
    private List<String> values(int labelRes) {
        // Labels and values are paired by position, which holds only while each grid cell adds one
        // label and one value in the same order. Six cells with the power label give six watt
        // readings, as the live test expects.
        List<String> labels = texts(R.id.spotLabel);
        List<String> values = texts(R.id.spotValue);
        List<String> found = new ArrayList<String>();
        // Labels are compared with the resource string, so matching follows the device language.
        for (int i = 0; i < labels.size(); i++)
            if (labels.get(i).equals(app.getString(labelRes)))
                found.add(values.get(i));
        return found;
    }

    @Test
    @Config(qualifiers = "w400dp-h4800dp")
    public void liveShowsTheStandInsPowerEnergyStringsAndPhases() throws Exception {
        // Both extra phase cards are turned on before start, so three phases are laid out; the
        // 4800dp-tall screen gives every card room.
        prefs.edit().putBoolean("os.phase2_card", true).putBoolean("os.phase3_card", true).commit();
        start();
        assertTrue(screen() instanceof LiveFragment);

        // Watts of the power card, then of string 1, string 2 and phases 1 to 3.
        assertEquals("[5000, 2865, 2344, 1667, 1667, 1667]", values(R.string.live_power).toString());
        // Only one card carries the temperature label.
        assertEquals("[45.0]", values(R.string.live_temperature_c).toString());
        // Today: 5000 W * 12 h / pi up to noon = 19.099 kWh (to the stand-in's whole watt-hours).
        assertEquals(19.099, Double.parseDouble(values(R.string.live_today).get(0)), 0.0015);
        // Volts and amps of string 1 and 2, then of phases 1 to 3, as the stand-in sent them.
        assertEquals("[370.00, 355.00, 230.00, 231.00, 232.00]", values(R.string.live_udc_v).toString());
        // Amps are watts over volts: 2865 / 370 = 7.743 and 2344 / 355 = 6.603. A third of 5000 W,
        // 1666.67 W, over 230, 231 and 232 V gives 7.246, 7.215 and 7.184.
        assertEquals("[7.743, 6.603, 7.246, 7.215, 7.184]", values(R.string.live_idc_a).toString());
        // Only the first two string titles are compared.
        assertEquals("[String 1, String 2]", texts(R.id.string_title).subList(0, 2).toString());
    }

    @Test
    public void connectKeepsRefreshingAtTheLiveRefreshTimeAndDisconnectStops() throws Exception {
        // The 20000 to 30000 ms window checked below reads this value as seconds.
        prefs.edit().putString("os.live_refresh_time", "30").commit();
        start();
        LiveFragment live = (LiveFragment) screen();

        // The menu handler is called directly with a fake item; no options menu is built.
        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bluetooth));
        pump();
        assertTrue(prefs.getBoolean("os.live_connected", false));
        // Connecting keeps the screen on; disconnecting below must clear the flag again.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Time left until the next scheduled refresh. The lower bound of 20 s leaves room for the
        // time the pump has used since the schedule was set.
        long next = live.getConnection().getScheduledTime().getTimeInMillis() - System.currentTimeMillis();
        assertTrue("next refresh in " + next + " ms", next > 20000 && next <= 30000);
        // The connection must also sit in the engine's queue, not merely carry a time.
        assertTrue(InverterConnection.getInstance().isQueued(live.getConnection()));

        live.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bluetooth_disconnect));
        pump();
        assertFalse(prefs.getBoolean("os.live_connected", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        // Disconnecting must both clear the scheduled time and dequeue the connection.
        assertNull(live.getConnection().getScheduledTime());
        assertFalse(InverterConnection.getInstance().isQueued(live.getConnection()));
    }

    @Test
    public void detailsShowTypeFirmwareSerialAndLocation() throws Exception {
        // As the add-system job stores them from the stand-in.
        system.setDeviceClass(InverterData.DeviceClass.SolarInverter);
        // Stored before start, so the details screen reads these values from the database when it
        // opens.
        system.setDeviceType(InverterData.InverterModel.SB_5000TL);
        system.setFirmwareVer("02.85.03.R");
        system.setSerialNum(InverterStandIn.at(InverterStandIn.ADDRESS).serial);
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            helper.getInverterEntityDao().update(system);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        start();
        assertTrue(open("Details") instanceof DetailsFragment);

        // Titles and values come from separate lists and are joined by position into title=value
        // rows, so a row shifted by one fails every check.
        List<String> titles = texts(R.id.textView1);
        List<String> values = texts(R.id.textView2);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < titles.size(); i++)
            rows.add(titles.get(i) + "=" + values.get(i));
        assertTrue(rows.toString(), rows.contains("Type=SB 5000TL"));
        assertTrue(rows.toString(), rows.contains("Firmware=02.85.03.R"));
        assertTrue(rows.toString(), rows.contains("Serial number=2100012345"));
        assertTrue(rows.toString(), rows.contains("Latitude=0.0"));
        // The longitude row is compared with the stored double as Java prints it, since it depends
        // on when the test runs.
        assertTrue(rows.toString(), rows.contains("Longitude=" + system.getLongitude()));
        assertTrue(rows.toString(), rows.contains("Provider=manual"));
        assertTrue(rows.toString(), rows.contains("Class=Solar inverter"));
        assertEquals("[Roof]", texts(R.id.detail_main_inner_title).toString());

        // By day (solar noon here) the rows frame the present: this morning's sunrise, this
        // evening's sunset. By night: the last sunset, the next sunrise.
        java.text.SimpleDateFormat row = new java.text.SimpleDateFormat(
                ((java.text.SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(app)).toPattern() + " "
                + ((java.text.SimpleDateFormat) android.text.format.DateFormat.getDateFormat(app)).toPattern());
        // Both rows are parsed back to milliseconds with that combined pattern and compared with
        // the wall clock.
        long now = System.currentTimeMillis();
        long wakeUp = row.parse(values.get(titles.indexOf(app.getString(R.string.details_wakeup_time)))).getTime();
        long sleep = row.parse(values.get(titles.indexOf(app.getString(R.string.details_sleep_time)))).getTime();
        assertTrue(rows.toString(), wakeUp < now && now < sleep);
        // Twelve hours on is local 00:30 to 00:59, about solar midnight here. This checks the
        // engine's own sunset and sunrise calculation for the night case, apart from the screen.
        GregorianCalendar midnight = new GregorianCalendar();
        midnight.add(Calendar.HOUR_OF_DAY, 12);
        InverterConnection engine = InverterConnection.getInstance();
        assertTrue(engine.getSunsetTime(midnight, system).before(midnight) && engine.getSunriseTime(midnight, system).after(midnight));
    }

    /**
     * The values of the screen's chart, by x. The zero the bar charts add at the end of their axis is
     * dropped only where it falls on a day already shown; on some days of the month it lies past today.
     */
    private TreeMap<Double, Double> chart() {
        // Only the first series in the plot's set is read.
        XYSeries series = (XYSeries) ((XYPlot) activity.findViewById(R.id.chart)).getSeriesSet().iterator().next();
        TreeMap<Double, Double> points = new TreeMap<Double, Double>();
        for (int i = 0; i < series.size(); i++)
            points.putIfAbsent(series.getX(i).doubleValue(), series.getY(i).doubleValue());
        return points;
    }

    private String shareText() {
        // The sentence the share intent carries, read from the activity's private field.
        return ReflectionHelpers.getField(activity, "shareText");
    }

    @Test
    public void historyScreensShowTheStoredAndReadArchives() throws Exception {
        start();
        // A full day of the stand-in is 5000 W * 24 h / pi = 38197 Wh; today until noon half that.
        assertTrue(open("Hourly") instanceof HourlyFragment);
        // The last hourly point is 5000 * 12 / pi = 19098.6 Wh within 1 Wh; the share text rounds
        // it to 19.1kWh.
        assertEquals(19098, chart().lastEntry().getValue(), 1);
        assertTrue(shareText(), shareText().contains(": 19.1kWh generated, peak power 5.00kW."));

        assertTrue(open("Daily") instanceof DailyFragment);
        // headMap(0.0, true) keeps today at x = 0 and earlier days at negative x. Each past day
        // holds a full 38197 Wh and today 19098 Wh, so today is the lowest day.
        for (Map.Entry<Double, Double> day : chart().headMap(0.0, true).entrySet())
            assertEquals(day.getKey() < 0 ? 38197 : 19098, day.getValue(), 1);
        assertTrue(shareText(), shareText().contains("lowest day 19.1kWh."));

        assertTrue(open("Weekly") instanceof WeeklyFragment);
        // Seven full days are 7 * 38197 = 267379 Wh, allowed 2 Wh for rounding; the share text
        // shows it as 267.4kWh.
        assertEquals(7 * 38197, chart().firstEntry().getValue(), 2);
        assertTrue(shareText(), shareText().contains("best week 267.4kWh"));

        assertTrue(open("Monthly") instanceof MonthlyFragment);
        // Unpaid: a page of three months.
        assertEquals(-2.0, chart().firstKey(), 0);
        assertTrue(shareText(), shareText().contains("lowest month"));

        assertTrue(open("Yearly") instanceof YearlyFragment);
        // Taken in the half-past-noon zone set in setUp.
        int year = new GregorianCalendar().get(Calendar.YEAR);
        assertTrue(shareText(), shareText().startsWith("Solar output from " + year + " to " + (year + 1) + ": "));
        // The first year's value must exceed one full day of 38197 Wh.
        assertTrue(chart().firstEntry().getValue() > 38197);
    }

    /** Plays Google Play for the test's own purchase of the extended data. */
    private void buyExtendedData() {
        // Billing is reported ready and the main-thread work this queues is run before any
        // purchase result arrives.
        app.onBillingInitialized();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful result: response code 0, and purchase data naming this package and the
        // product id that scheduleIapCheck returns, stamped now, with an empty signature.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"test\",\"packageName\":\"" + app.getPackageName()
                        + "\",\"productId\":\"" + app.scheduleIapCheck() + "\",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"test\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "");
        // The handler must claim this result, and the app must then report the extended data.
        assertTrue(au.com.daldarex.android.LicenseMenuHandler.onActivityResult(app, 32459, android.app.Activity.RESULT_OK, result));
        assertTrue(app.hasExtendedData());
    }

    private ViewPager pager() {
        // The history screens' pager, found by its ViewFlipper id.
        return (ViewPager) activity.findViewById(R.id.ViewFlipper);
    }

    @Test
    public void historyPagesBackOnlyAsFarAsTheUnpaidGateAllows() throws Exception {
        start();
        open("Hourly");
        // Unpaid: a week of days, the newest shown; the oldest is six days back.
        assertEquals(7, pager().getAdapter().getCount());
        // Unpaid, the pager holds seven pages with the newest last, so the current item is 6.
        assertEquals(6, pager().getCurrentItem());
        // Page 0 is six days back: a whole day of 38197 Wh, shared as 38.2kWh. Without the
        // purchase the count stays 7.
        pager().setCurrentItem(0);
        pump();
        GregorianCalendar sixDaysBack = new GregorianCalendar();
        sixDaysBack.add(Calendar.DAY_OF_YEAR, -6);
        String day = android.text.format.DateFormat.getDateFormat(app).format(sixDaysBack.getTime());
        assertEquals("Solar output on " + day + ": 38.2kWh generated, peak power 5.00kW.", shareText());
        assertEquals(7, pager().getAdapter().getCount());

        // With the extended data, reaching the oldest page adds older ones.
        buyExtendedData();
        // The pager is already on page 0, and setting the same item is not a page change, so it
        // steps to 1 and back to reach the oldest page afresh.
        pager().setCurrentItem(1);
        pump();
        pager().setCurrentItem(0);
        pump();
        assertTrue(pager().getAdapter().getCount() > 7);
    }

    @Test
    public void goToADayWithNoDataSaysSoAndStays() throws Exception {
        start();
        buyExtendedData();
        AbstractFragment daily = open("Daily");
        // With the extended data the daily screen starts with two pages.
        assertEquals(2, pager().getAdapter().getCount());

        // Years before the stand-in was commissioned: nothing to show, back where it was.
        daily.onDateSet(null, 2010, Calendar.JANUARY, 15);
        pump();
        assertEquals(app.getString(R.string.no_data_for_date), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager().getAdapter().getCount());
        // Page 1 is still current, so the failed jump did not move the pager.
        assertEquals(1, pager().getCurrentItem());

        // A month with data is reached.
        GregorianCalendar threeMonthsBack = new GregorianCalendar();
        threeMonthsBack.add(Calendar.MONTH, -3);
        daily.onDateSet(null, threeMonthsBack.get(Calendar.YEAR), threeMonthsBack.get(Calendar.MONTH), 15);
        pump();
        String month = new java.text.SimpleDateFormat("MM/yyyy").format(threeMonthsBack.getTime());
        assertTrue(shareText(), shareText().startsWith("Solar output in " + month + ": "));
    }

    @Test
    public void eventsShowUserEventsAndInstallerEventsAfterTheInstallerPassword() throws Exception {
        start();
        open("Events");
        // Each event row carries one textView4, so the count is the number of rows shown.
        int userEvents = texts(R.id.textView4).size();
        assertTrue(userEvents > 0);

        Spinner roles = (Spinner) activity.findViewById(R.id.spinner_toolbar);
        // The role spinner's listener is called directly for position 1, the second entry, as a
        // user's choice would call it.
        roles.getOnItemSelectedListener().onItemSelected(roles, null, 1, roles.getAdapter().getItemId(1));
        pump();
        // getAccessLevel is called through reflection on the screen's connection, since it is not
        // public.
        assertEquals(ConnectionConfig.AccessLevel.Installer, ReflectionHelpers.callInstanceMethod(
                screen().getConnection(), "getAccessLevel"));
        assertTrue(texts(R.id.textView4).size() > userEvents);
    }

    @Test
    public void aWrongInstallerPasswordEndsInLoginFailed() throws Exception {
        InverterStandIn.at(InverterStandIn.ADDRESS).setPasswords("0000", "2222");
        start();
        open("Events");
        Spinner roles = (Spinner) activity.findViewById(R.id.spinner_toolbar);
        roles.getOnItemSelectedListener().onItemSelected(roles, null, 1, roles.getAdapter().getItemId(1));
        pump();
        // The failure appears in a design-library snackbar, found by its text view id.
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.os_login_failed), snackbar.getText().toString());
    }

    @Test
    public void refreshWithBluetoothOffAsksToEnableIt() throws Exception {
        start();
        // The adapter is turned off only after start, so the first load has already run with
        // Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen().onRefresh();
        // onRefresh must ask through startActivityForResult; the shadow records the request
        // instead of showing anything.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // The user allows it: the screen reloads, with what the stand-in reads an hour later.
        InverterStandIn standIn = InverterStandIn.at(InverterStandIn.ADDRESS);
        standIn.setClock(standIn.now() + 3600000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Delivering RESULT_OK for the recorded request plays the user allowing Bluetooth.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        pump();
        assertEquals(String.valueOf(standIn.acWatts(standIn.now())), values(R.string.live_power).get(0));
    }

    @Test
    public void sharingAChartYieldsAPngFromTheProvider() throws Exception {
        start();
        open("Hourly");
        // buildShareIntent is reached through reflection. With a chart on screen, it must carry an
        // image stream and the share text.
        Intent share = ReflectionHelpers.callInstanceMethod(activity, "buildShareIntent");
        assertEquals("image/*", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("19.1kWh generated, peak power 5.00kW."));
        final Uri graph = share.getParcelableExtra(Intent.EXTRA_STREAM);

        // The receiving app reads the image; the provider waits for the data, so it runs off the
        // main thread while the host keeps the app going.
        final byte[][] png = new byte[1][];
        // One-element arrays carry the bytes and any exception out of the anonymous runnable,
        // whose captured locals must be final.
        final Exception[] failure = new Exception[1];
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    java.io.InputStream in = app.getContentResolver().openInputStream(graph);
                    // Read to the end; closing a descriptor needs reflection into java.io, which
                    // this JDK denies the sandbox.
                    png[0] = com.google.common.io.ByteStreams.toByteArray(in);
                } catch (Exception e) {
                    // Kept and rethrown on the test thread below, since an exception thrown in
                    // this thread would not fail the test.
                    failure[0] = e;
                }
            }
        });
        receiver.start();
        // Pumps for up to 30 s of wall time while the reader runs. If it is still running then,
        // png stays null and the assertion below fails.
        long end = System.currentTimeMillis() + 30000;
        while (receiver.isAlive() && System.currentTimeMillis() < end)
            pump();
        if (failure[0] != null)
            throw failure[0];
        assertNotNull(png[0]);
        // The first four bytes, decoded as one char per byte, must be the start of the PNG
        // signature.
        assertEquals("\u0089PNG", new String(png[0], 0, 4, "ISO-8859-1"));
        assertEquals("image/png", app.getContentResolver().getType(graph));

        android.database.Cursor row = app.getContentResolver().query(graph,
                new String[] {android.provider.OpenableColumns.SIZE, android.provider.MediaStore.MediaColumns._ID}, null, null, null);
        // The provider's metadata row must report the byte count just read, and echo the uri's id
        // query parameter as its _ID.
        assertTrue(row.moveToFirst());
        assertEquals(png[0].length, row.getLong(0));
        assertEquals(Long.parseLong(graph.getQueryParameter("id")), row.getLong(1));
    }

    /** The receiving app queries the shared chart of the open screen on a thread of its own. */
    private FutureTask<Cursor> queryShared() {
        // Only the share intent's stream uri is used.
        Intent share = ReflectionHelpers.callInstanceMethod(activity, "buildShareIntent");
        final Uri graph = share.getParcelableExtra(Intent.EXTRA_STREAM);
        FutureTask<Cursor> render = new FutureTask<>(
                () -> app.getContentResolver().query(graph, null, null, null, null));
        Thread receiver = new Thread(render);
        // Daemon, so a query that never returns cannot keep the JVM alive after the tests.
        receiver.setDaemon(true);
        receiver.start();
        // The caller must keep pumping for the query to finish, since nothing here runs the main
        // looper.
        return render;
    }

    @Test
    public void aSharedChartWaitsForItsOwnDataNotAnotherBatchsEnd() throws Exception {
        start();
        open("Hourly");
        // setUp emptied this queue, so the first entry to appear comes from the chart's query.
        List<?> queue = ReflectionHelpers.getField(InverterConnection.getInstance(), "immediateQueue");
        FutureTask<Cursor> render = queryShared();
        // Waits, without pumping the main looper, until the reader's query has queued its action.
        while (queue.isEmpty())
            Thread.sleep(10);
        // Another batch of the engine ends before the chart's own action has run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("inverter_data_complete"));
        // LocalBroadcastManager delivers on the main looper, so idling hands the broadcast to its
        // receivers before the two-second wait.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        // Still pending after 2 s: the end of a batch that does not hold the chart's action must
        // not release the waiting query.
        assertFalse(render.isDone());
        long end = System.currentTimeMillis() + 30000;
        while (!render.isDone() && System.currentTimeMillis() < end)
            pump();
        // Once pumped through, the query returns exactly one row.
        assertEquals(1, render.get().getCount());
    }

    @Test
    public void aSharedChartEndsWhenTheSystemCannotBeRead() throws Exception {
        start();
        open("Hourly");
        InverterStandIn.at(InverterStandIn.ADDRESS).setPasswords("2222", "3333");
        FutureTask<Cursor> render = queryShared();
        long end = System.currentTimeMillis() + 30000;
        while (!render.isDone() && System.currentTimeMillis() < end)
            pump();
        assertTrue(render.isDone());
        // get rethrows, wrapped in ExecutionException, anything the query threw. So the query must
        // also end without an exception; its cursor is not checked.
        render.get();
    }
}
