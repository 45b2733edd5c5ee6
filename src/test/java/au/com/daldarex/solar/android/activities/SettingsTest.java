/*
 * Opens OSPreferencesActivity through intents and drives its preferences by calling their click
 * listeners, setting values and answering dialogs. It then checks toasts, started intents, shared
 * preferences and the database. The tests store rows through a DatabaseHelper held for the whole
 * test and released in tearDown. The clear, export and import tasks start only on the confirmation
 * dialog's positive button, and AppRun.finishTask follows before any count is read. pick answers
 * the document request the screen started with a file Uri.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Settings: its screens and preferences, clearing, backing up and restoring the database, about,
 * developer mode, licences and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private OSApplication app;
    private SharedPreferences prefs;
    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        // Clears ProgressAsyncTask's static current task, so none carries over between tests.
        ProgressAsyncTask.setCurrent(null);
        app = (OSApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // Taken once per test and released in tearDown, keeping OpenHelperManager's reference
        // count balanced.
        helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
    }

    private OSPreferencesActivity open(Intent intent) {
        // setup() takes the activity through resume, so its preference fragment is attached before
        // it is looked for.
        return Robolectric.buildActivity(OSPreferencesActivity.class, intent).setup().get();
    }

    private static PreferenceFragment screen(Activity activity) {
        // Returns the first attached PreferenceFragment, or null when the activity shows none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment)
                return (PreferenceFragment) fragment;
        }
        return null;
    }

    private static Preference find(Activity activity, String key) {
        return screen(activity).findPreference(key);
    }

    private static void click(Preference preference) {
        // Calls the preference's click listener itself, skipping the view layer.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Plays the document picker: the file the user chose for the request the screen made. */
    private static void pick(Activity activity, File file) {
        // The next request for a result is answered with RESULT_OK and a file Uri, under that
        // request's own intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private InverterEntity storeSystemWithReadings() throws Exception {
        InverterEntity inverter = new InverterEntity("00:80:25:00:00:01", null);
        inverter.setName("Roof");
        helper.getInverterEntityDao().create(inverter);
        // One status row and one output row, both dated now, so clearing and backup have readings
        // to work on.
        helper.getStatusEntityDao().create(new StatusEntity(inverter, new Date()));
        helper.getOutputEntityDao().create(new OutputEntity(inverter, new Date()));
        return inverter;
    }

    @Test
    public void settingsOpensEachScreen() {
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));
        // On a phone the general, database and about sections share one screen.
        assertTrue(screen(activity) instanceof PreferencesFragment.PreferencesFactory);
        for (String key : new String[]{"os.temp_units", "os.clear_database", "about", "theme"})
            assertNotNull(key, find(activity, key));
        // Developer mode is off: its entry is not shown.
        assertNull(find(activity, "developer_options"));

        // The PVOutput and systems entries open their own screens.
        Intent pvoutput = find(activity, "pvoutput.preferences").getIntent();
        // Each entry's intent is opened as a new activity and its fragment checked.
        assertTrue(screen(open(pvoutput)) instanceof PVOutputPreferences.PVOutputPreferencesFragment);
        Intent systems = find(activity, "system.preferences").getIntent();
        OSPreferencesActivity systemsScreen = open(systems);
        assertTrue(systemsScreen.getFragmentManager().getFragments().get(0) instanceof SystemsFragment);

        // The developer screen is reached by naming its fragment in EXTRA_SHOW_FRAGMENT, even with
        // developer mode off.
        Intent developer = new Intent(app, OSPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, OSDevPreferences.OSDevPreferencesFragment.class.getName());
        OSPreferencesActivity devScreen = open(developer);
        assertNotNull(find(devScreen, "os_send_report"));
        click(find(devScreen, "os_send_report"));
        assertEquals(app.getString(R.string.error_report_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenListsHeadersWithoutDeveloperUnlessUnlocked() {
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        // With the large qualifier the activity builds headers, five of them without developer
        // mode.
        open(new Intent(app, OSPreferencesActivity.class)).onBuildHeaders(headers);
        assertEquals(5, headers.size());

        prefs.edit().putBoolean("os.is_developer", true).commit();
        headers.clear();
        open(new Intent(app, OSPreferencesActivity.class)).onBuildHeaders(headers);
        assertEquals(6, headers.size());
        // The developer header comes last, at index 5.
        assertEquals(OSDevPreferences.OSDevPreferencesFragment.class.getName(), headers.get(5).fragment);
    }

    @Test
    public void changedPreferencesTakeEffect() {
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));

        ((ListPreference) find(activity, "os.temp_units")).setValue("FAHRENHEIT");
        // The summary becomes the element at index 1 of temp_units_value, and the value is written
        // to shared preferences under the same key.
        assertEquals(app.getResources().getStringArray(R.array.temp_units_value)[1], find(activity, "os.temp_units").getSummary());
        assertEquals("FAHRENHEIT", prefs.getString("os.temp_units", null));

        ((EditTextPreference) find(activity, "os.live_refresh_time")).setText("30");
        assertEquals("30", find(activity, "os.live_refresh_time").getSummary());

        // Secure connection rules out the fallback connection.
        assertTrue(find(activity, "os.fallback_connect").isEnabled());
        prefs.edit().putBoolean("os.secure_connect", true).commit();
        assertFalse(find(activity, "os.fallback_connect").isEnabled());

        ((ListPreference) find(activity, "theme")).setValue("DARK");
        // updateTheme returns the theme now stored, and a fresh screen shows it as Dark.
        assertEquals(BaseApplication.AppTheme.DARK, app.updateTheme());
        assertEquals("Dark", find(open(new Intent(app, OSPreferencesActivity.class)), "theme").getSummary());
    }

    @Test
    public void aboutTappedUntilUnlockedTurnsOnDeveloperMode() {
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));
        Preference about = find(activity, "about");
        for (int i = 0; i < 7; i++)
            click(about);
        // Seven taps leave one step to go; the next one unlocks.
        assertEquals(app.getString(R.string.preferences_dev_unlock), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("os.is_developer", false));
        click(about);
        assertTrue(prefs.getBoolean("os.is_developer", false));
        assertEquals(app.getString(R.string.preferences_dev_unlocked), ShadowToast.getTextOfLatestToast());
        // Once unlocked, the developer entry appears on the same screen and opens the developer
        // fragment.
        Intent developer = find(activity, "developer_options").getIntent();
        assertEquals(OSDevPreferences.OSDevPreferencesFragment.class.getName(),
                developer.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }

    @Test
    public void licencesShowTheDialogAndPrivacyOpensTheLink() {
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));
        click(find(activity, "licenses"));
        // The dialog is shown through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        click(find(activity, "privacy_policy"));
        // The privacy entry starts an ACTION_VIEW intent on its address.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://vendor.example/privacy", view.getDataString());
    }

    @Test
    public void feedbackBuildsTheMailtoIntent() {
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Feedback goes through a chooser whose EXTRA_INTENT carries the mail intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void clearDatabaseEmptiesReadingsAndKeepsSystems() throws Exception {
        EventEntity event = new EventEntity();
        event.setInverter(storeSystemWithReadings());
        event.setDateTime(new Date());
        // An event is stored too, so all three reading tables start non-empty.
        helper.getEventEntityDao().create(event);
        long systems = helper.getInverterEntityDao().countOf();
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));

        click(find(activity, "os.clear_database"));
        confirm();
        // Lets the task the confirmation started finish, with 20000 as its limit, before the
        // counts are read.
        AppRun.finishTask(20000);

        assertEquals(app.getString(R.string.database_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, helper.getStatusEntityDao().countOf());
        assertEquals(0, helper.getOutputEntityDao().countOf());
        assertEquals(0, helper.getEventEntityDao().countOf());
        assertEquals(systems, helper.getInverterEntityDao().countOf());
    }

    @Test
    public void backupRestoresIntoAnEmptiedDatabase() throws Exception {
        InverterEntity stored = storeSystemWithReadings();
        // A newline and a trailing space in the name check that export and import keep the text
        // exactly.
        stored.setName("Roof\nEast ");
        helper.getInverterEntityDao().update(stored);
        long systems = helper.getInverterEntityDao().countOf();
        long statuses = helper.getStatusEntityDao().countOf();
        long outputs = helper.getOutputEntityDao().countOf();
        // The backup goes to the cache dir, and pick hands its file Uri to the export request.
        File file = new File(app.getCacheDir(), "backup.bak");
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));

        click(find(activity, "os.export_database"));
        pick(activity, file);
        confirm();
        AppRun.finishTask(20000);
        assertTrue(file.length() > 0);

        // Readings are deleted before the systems they belong to; no events were stored in this
        // test.
        helper.getStatusEntityDao().deleteBuilder().delete();
        helper.getOutputEntityDao().deleteBuilder().delete();
        helper.getInverterEntityDao().deleteBuilder().delete();

        click(find(activity, "os.import_database"));
        pick(activity, file);
        confirm();
        AppRun.finishTask(20000);

        assertEquals(systems, helper.getInverterEntityDao().countOf());
        assertEquals("Roof\nEast ", helper.getInverterEntityDao().queryForId(stored.getId()).getName());
        assertEquals(statuses, helper.getStatusEntityDao().countOf());
        assertEquals(outputs, helper.getOutputEntityDao().countOf());
    }

    @Test
    public void backupOfAnotherVersionIsRefusedAndKeepsTheData() throws Exception {
        storeSystemWithReadings();
        File file = new File(app.getCacheDir(), "old.bak");
        // Writes a gzip text file whose version line names another version, followed by one table
        // marker and no rows.
        OutputStreamWriter writer = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
        writer.write("-- VER: 33\n-- inverter\n");
        writer.close();
        long systems = helper.getInverterEntityDao().countOf();
        long statuses = helper.getStatusEntityDao().countOf();
        OSPreferencesActivity activity = open(new Intent(app, OSPreferencesActivity.class));

        click(find(activity, "os.import_database"));
        pick(activity, file);
        confirm();
        AppRun.finishTask(20000);

        // The wrong-version toast shows and neither table's count changed.
        assertEquals(app.getString(R.string.preferences_backup_wrong_version), ShadowToast.getTextOfLatestToast());
        assertEquals(systems, helper.getInverterEntityDao().countOf());
        assertEquals(statuses, helper.getStatusEntityDao().countOf());
    }
}
