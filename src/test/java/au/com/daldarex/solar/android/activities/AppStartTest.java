/*
 * Tests the app's opening screens in Robolectric. launch builds MainActivity from the launcher
 * intent and checks that it finishes and redirects. It then sets AppActivity up from that redirect
 * and runs the main looper for half a second. Tests store inverters through the helper opened in
 * setUp, drive the screen through clicks and menu actions, and assert on views, the theme or
 * preferences. Each controller that launch returns is recorded, so tearDown can destroy those
 * still alive before releasing the helper.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.ProcessState;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The start of the app (jobs 1, 2, 3, 40 and 41): launcher and redirect, the drawer, choosing
 * systems, the first-run hint, re-theming, and the licence and billing gates.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private OSApplication app;
    private SharedPreferences prefs;
    private DatabaseHelper helper;
    /**
     * Holds every controller that launch returned, including ones a test has already destroyed
     * itself.
     */
    private final List<ActivityController<AppActivity>> launched = new ArrayList<ActivityController<AppActivity>>();

    @Before
    public void setUp() {
        // A helper left by an earlier test is dropped before this test opens its own.
        ProcessState.forgetDatabaseHelper();
        app = (OSApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Only the Bluetooth feature is set; no permissions or location are granted here.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
    }

    @After
    public void tearDown() {
        // the screens hold the database helper, which outlives a test unless every holder lets go
        for (ActivityController<AppActivity> controller : launched) {
            // Controllers a test already destroyed, as in the restart test, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Released after the screens, so their holds come off first.
        OpenHelperManager.releaseHelper();
    }

    private InverterEntity store(String name, String address, String pvoSysId) throws Exception {
        // A null address gives a PVOutput-only system, a null pvoSysId a Bluetooth-only one.
        InverterEntity inverter = new InverterEntity(address, pvoSysId);
        inverter.setName(name);
        helper.getInverterEntityDao().create(inverter);
        return inverter;
    }

    private static void idle(long millis) {
        // idleFor also advances the looper's clock, so posts delayed within the period run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the app as the launcher does and follows MainActivity's redirect. */
    private ActivityController<AppActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // MainActivity must finish itself; its redirect is the first activity the shadow recorded
        // as started.
        assertTrue(main.get().isFinishing());
        Intent redirect = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), redirect.getComponent().getClassName());
        // Built from the redirect intent itself, so AppActivity gets whatever that intent carries.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, redirect).setup();
        idle(500);
        launched.add(controller);
        return controller;
    }

    private static List<String> navItems(AppActivity activity) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.navdrawer_items_list);
        List<String> titles = new ArrayList<String>();
        // Rows without a title view are left out, so the list holds only titled items.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static String text(AppActivity activity, int id) {
        // Looks only inside the chosen-account header, so a view with the same id elsewhere on
        // screen is not picked.
        return ((TextView) activity.findViewById(R.id.chosen_account_view).findViewById(id)).getText().toString();
    }

    @Test
    public void launcherRedirectsToTheMainScreenShowingLive() {
        AppActivity activity = launch().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MainFragment") instanceof LiveFragment);
        assertEquals("Live", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerListsEventsOnlyWhileEverySelectedSystemHasAnAddress() throws Exception {
        // Roof has only a Bluetooth address, Shed only a PVOutput system id.
        InverterEntity bluetooth = store("Roof", "00:11:22:33:44:55", null);
        InverterEntity pvoutput = store("Shed", null, "4711");
        AppActivity activity = launch().get();

        // Right after launch the drawer still includes Events.
        assertEquals(Arrays.asList("Live", "Details", "Hourly", "Daily", "Weekly", "Monthly", "Yearly", "Events",
                "Settings", "Feedback"), navItems(activity));

        // With Shed selected as well, one selected system has no address, so Events must drop out;
        // the idle lets the drawer rebuild.
        activity.onAccountSelected("1", Arrays.asList(bluetooth, pvoutput));
        idle(500);

        assertEquals(Arrays.asList("Live", "Details", "Hourly", "Daily", "Weekly", "Monthly", "Yearly",
                "Settings", "Feedback"), navItems(activity));
    }

    @Test
    public void systemsChosenInMultiSelectSurviveARestart() throws Exception {
        InverterEntity roof = store("Roof", "00:11:22:33:44:55", null);
        InverterEntity shed = store("Shed", "00:11:22:33:44:66", null);
        ActivityController<AppActivity> controller = launch();
        AppActivity activity = controller.get();
        assertEquals("Roof", text(activity, R.id.profile_name_text));

        // open the system list, switch to multi-select, tick Shed too, then Done
        activity.findViewById(R.id.chosen_account_view).performClick();
        idle(500);
        // Menu actions are triggered by id on the system list's own ActionMenuView menu.
        Menu menu = ((ActionMenuView) activity.findViewById(R.id.nav_systems_menu)).getMenu();
        menu.performIdentifierAction(R.id.menu_multi_select, 0);
        ViewGroup accounts = (ViewGroup) activity.findViewById(R.id.account_list);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            // Rows carry their InverterEntity as tag, so the row for Shed is found by equals and
            // clicked to tick it.
            if (shed.equals(accounts.getChildAt(i).getTag())) {
                accounts.getChildAt(i).performClick();
            }
        }
        // Done is expected to be visible in multi-select mode before it is pressed.
        assertTrue(menu.findItem(R.id.menu_done).isVisible());
        menu.performIdentifierAction(R.id.menu_done, 0);
        idle(500);

        // The selection is saved as the inverters' ids, as strings, in a string set.
        assertEquals(new HashSet<String>(Arrays.asList(String.valueOf(roof.getId()), String.valueOf(shed.getId()))),
                prefs.getStringSet("oa.selectedAccountItems", null));
        // The first screen is fully destroyed, so the relaunched one must read the choice back
        // from preferences.
        controller.pause().stop().destroy();

        AppActivity restarted = launch().get();
        // With two systems, the header's first line shows the multiple_systems string and the
        // second joins the names with a comma: Roof, Shed.
        assertEquals(app.getString(R.string.multiple_systems), text(restarted, R.id.profile_name_text));
        assertEquals("Roof, Shed", text(restarted, R.id.profile_email_text));
    }

    @Test
    public void withNoSystemsTheAddSystemHintShows() {
        // No inverter is stored here, so the app is expected to find no systems.
        AppActivity activity = launch().get();

        assertEquals(app.getString(R.string.no_systems), text(activity, R.id.profile_name_text));
        ShowcaseView hint = null;
        // Only the direct children of the content frame are searched; the last ShowcaseView found
        // is kept.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) {
                hint = (ShowcaseView) content.getChildAt(i);
            }
        }
        assertNotNull(hint);
        assertTrue(hint.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_add_system).getVisibility());
    }

    @Test
    public void changingTheThemePreferenceRethemesTheScreen() {
        ActivityController<AppActivity> controller = launch();
        AppActivity before = controller.get();
        TypedValue primary = new TypedValue();
        // With resolveRefs true, the attribute's colour reference is followed, and resourceId
        // names the colour resource it ends at.
        before.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(R.color.start_blue_primary, primary.resourceId);

        // commit writes synchronously; the idle then gives the activity time to react by
        // recreating itself.
        prefs.edit().putString("theme", "DARK").commit();
        idle(500);

        AppActivity after = controller.get();
        // A new instance from the same controller shows the activity was recreated rather than
        // restyled in place.
        assertFalse(before == after);
        // The same TypedValue is filled again with the new theme's value.
        after.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(R.color.start_dark_primary, primary.resourceId);
    }

    @Test
    public void licenceAndBillingGatesStayShut() {
        AppActivity activity = launch().get();

        // None of the gates open: there is no licence and no extended data, no purchase check is
        // pending to cancel, and ads are shown with their view in the layout.
        assertFalse(app.isLicensed());
        assertFalse(app.hasExtendedData());
        assertFalse(app.cancelIapCheck());
        assertTrue(app.shouldShowAds());
        assertNotNull(activity.findViewById(R.id.ad_view));

        // the unlock item is offered, the licence recheck is not (this build sells, it does not license)
        Menu menu = activity.getActivityHelper().getToolbar().getMenu();
        assertNotNull(menu.findItem(1001));
        assertNull(menu.findItem(1002));

        // no Play store answers here, so buying leaves every product unpaid
        app.purchase(activity, app.scheduleIapCheck());
        app.purchaseSubscription(activity, app.buildKeySuffix());
        // Gives any purchase callbacks posted to the main looper time to run before the checks.
        idle(100);
        assertFalse(app.hasExtendedData());
        assertFalse(app.cancelIapCheck());
        // Removing ads is still offered after the unpaid purchases.
        assertTrue(app.canRemoveAds());
    }
}
