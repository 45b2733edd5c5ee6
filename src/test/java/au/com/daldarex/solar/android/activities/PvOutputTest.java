/*
 * Robolectric tests of the app's PVOutput features against the local `PvOutputServer` that
 * `AppRun` starts. Each test builds its own `AppRun` from system specs (id:key:donation:name),
 * which also points the preferences at that server; `tearDown` stops it. The tests drive
 * preference screens, activities, dialogs, widgets and due alarms. They then check what the app
 * toasts, stores in preferences or announces, and how many statuses the server holds for a day.
 * Uploads need the purchase made by `own()`, and the upload tests put the system where it is solar
 * noon now.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterHistory;
import au.com.daldarex.solar.android.OSService;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.PvoOutputApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * PVOutput: team, donation, account errors, automatic and batch upload, the widget, the purchase
 * gate, and the rules the uploads rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PvOutputTest {
    /**
     * Each test sets this as its first step; `tearDown` stops it.
     */
    private AppRun run;

    @After
    public void tearDown() {
        run.stop();
    }

    /** The test's own purchase of the PVOutput uploads product. */
    private void own() {
        // The settings screen stays open, so billing is connected while the uploads run.
        Robolectric.buildActivity(OSPreferencesActivity.class).setup();
        // Buys the subscription under the key suffix this build of the app uses.
        PurchasesTest.buySubscription(run.app, run.app.buildKeySuffix());
    }

    /** A longitude where it is solar noon now, on the equator, so the system is in daylight. */
    private static double noonLongitude() {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Hours before UTC noon times 15° per hour. For example, 09:30 UTC gives (12 − 9 − 0.5) ×
        // 15 = 37.5.
        double noon = (12.0 - utc.get(Calendar.HOUR_OF_DAY) - utc.get(Calendar.MINUTE) / 60.0) * 15.0;
        // Adding 540 keeps the operand positive, and the result wraps into −180 to 180: 37.5 stays
        // 37.5, and 15:00 UTC, with −45, gives (495 % 360) − 180 = −45.
        return ((noon + 540.0) % 360.0) - 180.0;
    }

    /** A system on the stand-in inverter and on the PVOutput account's system. */
    private InverterEntity uploadingSystem() throws Exception {
        // The same Bluetooth address as InverterStandIn and the same system id as `AppRun`'s first
        // system.
        InverterEntity inverter = new InverterEntity(AppRun.STAND_IN, "1234");
        inverter.setName("Roof");
        inverter.setAutoUpload(true);
        inverter.setAutoLocation(false);
        inverter.setLongitude(noonLongitude());
        return run.store(inverter);
    }

    private PreferenceFragment pvoutputScreen() {
        // Opens the settings straight on the PVOutput fragment without the header list, so the
        // only fragment is that screen.
        Intent intent = new Intent(run.app, OSPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PVOutputPreferences.PVOutputPreferencesFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity activity = Robolectric.buildActivity(OSPreferencesActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static void click(Preference preference) {
        // Runs the preference's click listener as a tap would, without a view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private int statusesOn(InverterEntity inverter, int daysAgo) {
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        PvoOutputApi.ApiResult result = PvoOutputApi.getDailyStatus(run.app, inverter, day);
        // A day whose query brought no values counts as 0.
        return result.values == null ? 0 : result.values.size();
    }

    @Test
    public void joinTeamSendsTheRequestAndToastsTheReply() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        click(pvoutputScreen().findPreference("pvoutput.join_team"));
        // `waitFor` keeps running the app's services until the reply is toasted.
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("OK 200: Joined Team", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apiKeyIsNotSentOverPlainHttp() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        // A server given without a scheme is reached over TLS, which the plain stand-in cannot read.
        run.prefs.edit().putString("pvoutput.host", "127.0.0.1:" + run.server.getPort()).commit();
        click(pvoutputScreen().findPreference("pvoutput.join_team"));
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Any reply but the joined message shows the key did not reach the plain HTTP server.
        assertNotEquals("OK 200: Joined Team", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkDonationStoresTheAccountsFlag() throws Exception {
        run = new AppRun("1234:secret:1:Home");
        click(pvoutputScreen().findPreference("pvoutput.check_donation"));
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(run.app.getString(R.string.donation_retrieved), ShadowToast.getTextOfLatestToast());
        // A `1` in the donation field of the spec makes the account a donation account, and the
        // check stores that.
        assertTrue(run.prefs.getBoolean("pvoutput.donation_mode", false));
        assertNotNull(run.prefs.getString("pvoutput.donation_mode_timestamp", null));
    }

    @Test
    public void wrongApiKeyEndsInTheServersMessage() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        AddPVOSystemActivity activity = Robolectric.buildActivity(AddPVOSystemActivity.class).setup().get();
        // The master key is off, so the wrong per-system key is the one sent.
        run.prefs.edit().putBoolean("pvoutput.use_master_key", false).putString("pvoutput.inv_system_id", "1234")
                .putString("pvoutput.inv_system_key", "not-the-key").commit();
        activity.findViewById(R.id.ok).performClick();
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unauthorized 401: Invalid API Key", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidUploadSettingsAndWidgetButtonStayLocked() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        InverterEntity inverter = uploadingSystem();
        SystemActivity activity = Robolectric.buildActivity(SystemActivity.class,
                new Intent(run.app, SystemActivity.class).putExtra("inverter_entity", inverter)).setup().get();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Without the purchase, the uploads setting is disabled and batch upload has no click
        // handler.
        assertFalse(screen.findPreference("pvoutput.uploads").isEnabled());
        assertNull(screen.findPreference("pvoutput.batch_upload").getOnPreferenceClickListener());

        AppWidgetManager widgets = AppWidgetManager.getInstance(run.app);
        int id = shadowOf(widgets).createWidget(PVOutputBatchUploadWidget.class, R.layout.pvoutput_batch_upload_widget);
        View widget = shadowOf(widgets).getViewFor(id);
        // The widget shows its pro notice in place of the upload button.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_require_pro).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.batch_upload_button).getVisibility());
    }

    /** The most statuses one database update of the app announced as uploaded. */
    private static int uploaded(List<Intent> updates) {
        // Takes the largest count in any single update, not a sum across updates.
        int most = 0;
        for (Intent update : updates) {
            int count = 0;
            for (StatusEntity status : ((InverterHistory) update.getSerializableExtra("inverter_data")).getStatusMap().values())
                count += status.isUploaded() ? 1 : 0;
            most = Math.max(most, count);
        }
        return most;
    }

    /** Owns the product, stores an uploading system, and plays the due upload alarm while charging. */
    private InverterEntity uploadAtTheStatusInterval() throws Exception {
        own();
        // This charging broadcast replaces the discharging state `AppRun` sent.
        run.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, also set as the active one.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);

        InverterEntity inverter = uploadingSystem();
        // The jitter puts this system's slot one second from now.
        GregorianCalendar slot = new GregorianCalendar();
        AppUtils.ceilCalendarField(slot, Calendar.MINUTE, inverter.getStatusInterval());
        // `slot` comes from `AppUtils.ceilCalendarField` on the minute field with the status
        // interval; the jitter is set to the gap from `slot` to one second from now, so slot plus
        // jitter falls then.
        inverter.setJitter((int) (System.currentTimeMillis() + 1000 - slot.getTimeInMillis()));
        run.inverters().update(inverter);
        // The app schedules its alarms from the reloaded systems.
        run.app.reloadInverters();
        run.runServices();

        // Slightly over one second, so the system's moment has passed when alarms are checked.
        Thread.sleep(1100);
        AlarmManager alarms = (AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Only alarms due by now are fired; later ones stay scheduled.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis())
                shadowOf(alarms).fireAlarm(alarm);
        }
        // Runs the services the fired alarms started.
        run.runServices();
        return inverter;
    }

    @Test
    public void uploadServiceRunsInTheForegroundWhileASystemUploads() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        own();
        uploadingSystem();
        run.app.reloadInverters();

        Intent started;
        // Services started before it are skipped until the `OSService` start is found.
        do {
            started = shadowOf(run.app).getNextStartedService();
        } while (started.getComponent() == null || !OSService.class.getName().equals(started.getComponent().getClassName()));
        OSService service = Robolectric.buildService(OSService.class, started).create().startCommand(0, 1).get();
        // The service must be in the foreground with the auto-upload notification.
        assertEquals(4002, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(run.app.getString(R.string.notif_auto_upload_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void automaticUploadSendsTheLiveStatusAndBackfillsMissingOnes() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        // Listening starts before the upload so no update is missed.
        List<Intent> updates = run.listen("entities_updated");
        InverterEntity inverter = uploadAtTheStatusInterval();
        // The live status first, then the missing ones of the day archive read at the same time.
        run.waitFor(() -> uploaded(updates) > 1);
        // Today holds the live status and yesterday holds the backfill.
        assertTrue(statusesOn(inverter, 0) > 0);
        assertTrue(statusesOn(inverter, 1) > 0);
    }

    @Test
    public void backfillWaitsWhileFortyOrFewerRequestsRemain() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        // 20 of the hour's 60 requests are spent: after the live status 39 remain.
        for (int i = 0; i < 20; i++)
            PvoOutputApi.getSystemInfo(run.app);
        List<Intent> updates = run.listen("entities_updated");
        InverterEntity inverter = uploadAtTheStatusInterval();
        // Waits for the live upload, then gives backfill a second and one more round of services
        // before counting.
        run.waitFor(() -> uploaded(updates) > 0);
        Thread.sleep(1000);
        run.runServices();
        // Only the live status reached today, and nothing was backfilled for yesterday.
        assertEquals(1, statusesOn(inverter, 0));
        assertEquals(0, statusesOn(inverter, 1));
    }

    /** Asks for a batch upload on the system screen and answers the days dialog. */
    private void batchUpload(InverterEntity inverter, String days) throws Exception {
        SystemActivity activity = Robolectric.buildActivity(SystemActivity.class,
                new Intent(run.app, SystemActivity.class).putExtra("inverter_entity", inverter)).setup().get();
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        click(screen.findPreference("pvoutput.batch_upload"));
        // The days dialog is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(days);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the services the confirmed dialog started.
        run.runServices();
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first `EditText` in child order, or null if there is
        // none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void batchUploadOfThreeDaysAddsTheInvertersDayArchive() throws Exception {
        // A donation account on the server: its 300 requests an hour leave room for the archive
        // the engine reads in the same connection.
        run = new AppRun("1234:secret:1:Home");
        own();
        InverterEntity inverter = uploadingSystem();
        batchUpload(inverter, "3");
        // The last batch upload is stamped first; the task then ends and toasts its count.
        run.waitFor(() -> run.inverters().queryForId(inverter.getId()).getLastBatchUpload() != null);
        run.waitFor(() -> ProgressAsyncTask.getCurrent() == null);

        assertTrue(statusesOn(inverter, 2) > 0);
        assertTrue(statusesOn(inverter, 1) > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("statuses added"));
    }

    @Test
    public void dayCountsOutsideOneToTheMaximumAreRefusedAndDonationRaisesTheMaximum() throws Exception {
        run = new AppRun("1234:secret:1:Home");
        own();
        InverterEntity inverter = uploadingSystem();
        // 14 is the most days accepted without donation mode.
        String error = String.format(run.app.getString(R.string.system_days_error), 14);

        // Day count 0 is below the minimum of 1.
        batchUpload(inverter, "0");
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Cleared so the next check sees only this attempt's toast.
        ShadowToast.reset();
        batchUpload(inverter, "15");
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // The account's donation mode, as checked on PVOutput, allows up to 60 days.
        run.prefs.edit().putBoolean("pvoutput.donation_mode", true).commit();
        ShadowToast.reset();
        batchUpload(inverter, "15");
        run.waitFor(() -> run.inverters().queryForId(inverter.getId()).getLastBatchUpload() != null);
        // A status 14 days back proves all 15 days were taken.
        assertTrue(statusesOn(inverter, 14) > 0);
    }

    @Test
    public void widgetConfigurationOffersEligibleSystemsAndItsButtonStartsABatchUpload() throws Exception {
        // A donation account on the server: its 300 requests an hour leave room for the archive
        // the engine reads in the same connection.
        run = new AppRun("1234:secret:1:Home");
        own();
        InverterEntity inverter = uploadingSystem();
        // The last batch upload was yesterday: the widget uploads from then on.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        inverter.setLastBatchUpload(yesterday);
        run.inverters().update(inverter);
        // A system with only a PVOutput id and no address; the spinner is expected to leave it
        // out.
        run.store(new InverterEntity(null, "5678"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(run.app);
        int id = shadowOf(widgets).createWidget(PVOutputBatchUploadWidget.class, R.layout.pvoutput_batch_upload_widget);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        PVOutputBatchUploadWidgetConfigureActivity activity = Robolectric.buildActivity(
                PVOutputBatchUploadWidgetConfigureActivity.class, configure).setup().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.appwidget_spinner);
        // Only the stored system with an address is offered.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals(inverter, spinner.getAdapter().getItem(0));
        activity.findViewById(R.id.add_button).performClick();
        // Adding confirms the configuration with `RESULT_OK`.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        shadowOf(widgets).getViewFor(id).findViewById(R.id.batch_upload_button).performClick();
        // A new batch upload stamps a time after yesterday's.
        run.waitFor(() -> run.inverters().queryForId(inverter.getId()).getLastBatchUpload().after(yesterday));
        assertTrue(statusesOn(inverter, 1) > 0);
    }

    @Test
    public void statusQueryCarriesLiveValuesAndDonationFieldsOnlyInDonationMode() throws Exception {
        run = new AppRun("1234:secret:0:Home");
        InverterEntity inverter = new InverterEntity(AppRun.STAND_IN, "1234");
        // With v1 upload off, energy goes out as −1 in the batch form and not at all in the query
        // form.
        inverter.setUploadV1(false);
        inverter.setV5InverterTemp(true);
        inverter.setDonationFields(true);
        // The mapping takes the value set by `setLivePdc0` (1200) for a donation field.
        inverter.setV7Mapping("DC_PWR_1");
        StatusEntity status = new StatusEntity(inverter, new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 5).getTime());
        status.addSource(DataSource.Live);
        status.setLivePower(2500);
        status.setLiveDeviceTemperature(41.5f);
        status.setLiveUdc0(300);
        status.setLivePdc0(1200);

        // The single-status query carries only set values: date, time, power as v2 and temperature
        // as v5.
        assertEquals("?d=20240305&t=10:05&v2=2500&v5=41.5", PvoOutputApi.buildStatusQuery(run.app, inverter, status, false));
        // The batch form keeps every field position: −1 for energy and the two unset values, then
        // an empty field after the temperature.
        assertEquals("20240305,10:05,-1,2500,-1,-1,41.5,", PvoOutputApi.buildStatusQuery(run.app, inverter, status, true));
        run.prefs.edit().putBoolean("pvoutput.donation_mode", true).commit();
        // In donation mode the extended fields follow; the first of them carries the mapped 1200,
        // and the rest stay empty.
        assertEquals("20240305,10:05,-1,2500,-1,-1,41.5,,1200,,,,,", PvoOutputApi.buildStatusQuery(run.app, inverter, status, true));
    }
}
