/*
 * Drives the systems screens end to end under Robolectric. Each test builds the real activities,
 * sets values through the shared preferences they read, clicks their buttons, and then checks the
 * stored InverterEntity rows through the AppRun made in setUp and stopped in tearDown. Saving runs
 * in the background, so every click on OK, done or delete is followed by run.waitFor before the
 * database is read. The helpers system and addRows store rows directly, while addSystem goes
 * through the add screen so that order values come from the app itself. systemsList and
 * touchCallback reach the settings list and its drag and swipe handler.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;

/**
 * Systems: add (SMA and PVOutput), edit, pick the inverter, delete, reorder and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemsTest {
    /**
     * Harness created anew before each test and stopped after it, shared by the helpers below.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        // The three strings start with the PVOutput ids 1234, 1235 and 1236 that the tests save.
        // The PVOutput test expects the name Home, interval 10 and latitude -27.5 that also appear
        // in them.
        run = new AppRun("1234:secret:0:Home:-27.5:153.0:10", "1235:secret:0:Home:-27.5:153.0:10",
                "1236:secret:0:Home:-27.5:153.0:10");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Stores a system directly with the fixed password 4321, bypassing the add screens. The edit
     * test later checks that 4321 survives an edit that never touched the password. The tests use
     * the entity run.store returns for ids and links.
     */
    private InverterEntity system(String name, String address, int order) throws Exception {
        InverterEntity inverter = new InverterEntity(address, null);
        inverter.setName(name);
        inverter.setPassword("4321");
        inverter.setOrder(order);
        return run.store(inverter);
    }

    /**
     * Gives the system one status row and one output row, so the edit and delete tests can see
     * each count drop from 1 to 0.
     */
    private void addRows(InverterEntity inverter) throws Exception {
        run.store(new StatusEntity(inverter, new Date()));
        run.store(new OutputEntity(inverter, new Date()));
    }

    private SystemActivity edit(InverterEntity inverter) {
        // SystemActivity reads the system to edit from the inverter_entity extra. setup takes it
        // through create, start and resume, so its preferences are loaded before the test changes
        // them.
        Intent intent = new Intent(run.app, SystemActivity.class).putExtra("inverter_entity", inverter);
        return Robolectric.buildActivity(SystemActivity.class, intent).setup().get();
    }

    @Test
    public void smaSystemWithPickedInverterIsReadOnceAndSelected() throws Exception {
        // Listening starts before anything is saved, so the accounts_added broadcast sent on save
        // is captured.
        List<Intent> added = run.listen("accounts_added");
        // The main screen's add-system offers an SMA inverter and a PVOutput system.
        AppActivity main = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_add_system);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, offer.getListView().getAdapter().getCount());
        // Position 0 of the two offers is the SMA inverter, and the intent that click starts is
        // what launches AddSMASystemActivity below.
        offer.getListView().performItemClick(null, 0, 0);
        AddSMASystemActivity activity = Robolectric.buildActivity(AddSMASystemActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // The run plays the system device picker: it sends the device the user picked.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppRun.STAND_IN);
        run.app.sendBroadcast(new Intent("android.bluetooth.devicepicker.action.DEVICE_SELECTED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The picked device only reaches inverter.address after runServices has run the pending
        // work.
        run.runServices();
        assertEquals(AppRun.STAND_IN, run.prefs.getString("inverter.address", null));
        // The password is set through preferences as the form would set it, so the saved entity
        // must carry 0000 and not a default.
        run.prefs.edit().putString("inverter.password", "0000").commit();

        activity.findViewById(R.id.ok).performClick();
        run.waitFor(activity::isFinishing);

        // get(0) is the new system because this test stored none before it.
        InverterEntity saved = run.inverters().queryForAll().get(0);
        assertEquals(AppRun.STAND_IN, saved.getAddress());
        assertEquals("0000", saved.getPassword());
        // No name was given: the type label read from the inverter names the system.
        assertFalse(saved.getInverterName().trim().isEmpty());
        assertEquals(saved.getInverterName(), saved.getSystemName());
        // The one accounts_added broadcast carries the same system under new_account.
        assertEquals(saved, added.get(0).getSerializableExtra("new_account"));
    }

    @Test
    public void pvoutputSystemTakesNameIntervalAndLocationFromPvoutput() throws Exception {
        AddPVOSystemActivity activity = Robolectric.buildActivity(AddPVOSystemActivity.class).setup().get();
        // Only the PVOutput id is entered. Name, interval and latitude must then come from what
        // AppRun serves for 1234.
        run.prefs.edit().putString("pvoutput.inv_system_id", "1234").commit();

        activity.findViewById(R.id.ok).performClick();
        run.waitFor(activity::isFinishing);

        InverterEntity saved = run.inverters().queryForAll().get(0);
        assertEquals("1234", saved.getPvoSysId());
        assertEquals("Home", saved.getSystemName());
        assertEquals(10, saved.getStatusInterval());
        assertEquals(-27.5, saved.getLatitude(), 0.0001);
    }

    @Test
    public void savingNeedsAnAddressOrAPvoutputIdAndNumericCoordinates() throws Exception {
        AddPVOSystemActivity activity = Robolectric.buildActivity(AddPVOSystemActivity.class).setup().get();

        // Empty form: there is neither an address nor a PVOutput id, so the first check fails and
        // a toast shows in place of saving.
        activity.findViewById(R.id.ok).performClick();
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(run.app.getString(R.string.enter_system_details), ShadowToast.getTextOfLatestToast());

        // With an id present the first check passes, and the non-numeric latitude north trips the
        // next one.
        run.prefs.edit().putString("pvoutput.inv_system_id", "1234").putString("latitude", "north").commit();
        // The reset makes the wait below see only the toast from the second click, not the one
        // still held from the first.
        ShadowToast.reset();
        activity.findViewById(R.id.ok).performClick();
        run.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(run.app.getString(R.string.system_latitude_invalid), ShadowToast.getTextOfLatestToast());
        // The activity stays open and nothing is stored after either failure.
        assertFalse(activity.isFinishing());
        assertTrue(run.inverters().queryForAll().isEmpty());
    }

    @Test
    public void editKeepsOtherFieldsAndANewAddressDetachesChildrenAndDropsData() throws Exception {
        // Turns on the experimental multi-inverter option before building a root system with a
        // linked child.
        run.prefs.edit().putBoolean("os.experimental_multi_inverter_support", true).commit();
        InverterEntity root = system("Roof", "00:80:25:00:00:50", 0);
        root.setMultipleInverterSupport(true);
        run.inverters().update(root);
        InverterEntity child = system("Child", "00:80:25:00:00:51", 1);
        child.setRootInverter(root);
        run.inverters().update(child);
        addRows(root);

        SystemActivity activity = edit(root);
        // Only name and address change, so password 4321 from system must survive. The new address
        // 00:80:25:00:00:52 differs from the stored 00:80:25:00:00:50, and that change is what
        // detaches the child and drops root's status and output rows.
        run.prefs.edit().putString("system.name", "Garage").putString("inverter.address", "00:80:25:00:00:52").commit();
        // This screen saves through the done button in the action bar's custom view, not an OK
        // button.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        run.waitFor(activity::isFinishing);

        InverterEntity saved = run.inverters().queryForId(root.getId());
        assertEquals("Garage", saved.getName());
        assertEquals("4321", saved.getPassword());
        assertEquals("00:80:25:00:00:52", saved.getAddress());
        assertNull(run.inverters().queryForId(child.getId()).getRootInverter());
        assertEquals(0, run.rows(StatusEntity.class, root));
        assertEquals(0, run.rows(OutputEntity.class, root));
    }

    @Test
    public void deleteAsksFirstThenRemovesTheSystemItsRowsAndItsChildrenLinks() throws Exception {
        InverterEntity root = system("Roof", "00:80:25:00:00:60", 0);
        InverterEntity child = system("Child", "00:80:25:00:00:61", 1);
        child.setRootInverter(root);
        run.inverters().update(child);
        InverterEntity other = system("Shed", "00:80:25:00:00:62", 2);
        addRows(root);
        addRows(other);

        SystemActivity activity = edit(root);
        // Removing shows a confirm dialog first. The count of 3 before confirming shows the menu
        // click alone deletes nothing.
        shadowOf(activity).clickMenuItem(R.id.menu_remove_system);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, run.inverters().countOf());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.waitFor(activity::isFinishing);

        assertNull(run.inverters().queryForId(root.getId()));
        assertNull(run.inverters().queryForId(child.getId()).getRootInverter());
        assertEquals(0, run.rows(StatusEntity.class, root));
        assertEquals(0, run.rows(OutputEntity.class, root));
        // Shed keeps one row of each kind, so only the removed system's rows are dropped.
        assertEquals(1, run.rows(StatusEntity.class, other));
        assertEquals(1, run.rows(OutputEntity.class, other));
    }

    /** The Settings › Systems screen, listing the stored systems. */
    private RecyclerView systemsList() {
        // Opens the settings activity straight on SystemsFragment with no headers, so fragment 0
        // holds the systems list.
        Intent intent = new Intent(run.app, OSPreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        OSPreferencesActivity activity = Robolectric.buildActivity(OSPreferencesActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows. Without it,
        // findViewHolderForAdapterPosition has no holders to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        // Takes the list's first item decoration to be its ItemTouchHelper. The callback is read
        // from the private mCallback field so the tests can call onMove, clearView and onSwiped
        // directly.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        return ReflectionHelpers.getField(helper, "mCallback");
    }

    /** Adds a PVOutput system through Add system, as the user does. */
    private InverterEntity addSystem(String name, String pvoutputId) throws Exception {
        AddPVOSystemActivity activity = Robolectric.buildActivity(AddPVOSystemActivity.class).setup().get();
        run.prefs.edit().putString("pvoutput.inv_system_id", pvoutputId).putString("system.name", name).commit();
        activity.findViewById(R.id.ok).performClick();
        // The wait also requires ProgressAsyncTask.getCurrent to be null, so the next addSystem
        // does not start while this save's task is still current.
        run.waitFor(() -> activity.isFinishing() && au.com.daldarex.android.ProgressAsyncTask.getCurrent() == null);
        // Looks the system up by name, so the names passed in must be unique.
        return run.inverters().queryForEq("name", name).get(0);
    }

    @Test
    public void draggingReordersTheListAfterReopeningAndTheDrawer() throws Exception {
        InverterEntity first = addSystem("First", "1234");
        addSystem("Second", "1235");
        InverterEntity third = addSystem("Third", "1236");

        RecyclerView list = systemsList();
        assertEquals(3, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder top = list.findViewHolderForAdapterPosition(0);
        ItemTouchHelper.Callback callback = touchCallback(list);
        // Drags the top row onto position 2, then releases it with clearView. With First, Second,
        // Third this moves First to the end, giving Second, Third, First.
        callback.onMove(list, top, list.findViewHolderForAdapterPosition(2));
        callback.clearView(list, top);
        // The new order is written in the background, so the test waits until First's stored order
        // is past Third's.
        run.waitFor(() -> run.inverters().queryForId(first.getId()).getOrder() > run.inverters().queryForId(third.getId()).getOrder());

        // A fresh systemsList reads the stored order back, and the adapter's private entities list
        // is compared by name.
        List<InverterEntity> reopened = ReflectionHelpers.getField(systemsList().getAdapter(), "entities");
        assertEquals("[Second, Third, First]", names(reopened));
        AppActivity main = Robolectric.buildActivity(AppActivity.class).setup().get();
        android.view.ViewGroup drawer = (android.view.ViewGroup) main.findViewById(R.id.account_list);
        List<InverterEntity> accounts = new java.util.ArrayList<InverterEntity>();
        // Keeps only the drawer children tagged with an InverterEntity, skipping any other views
        // in account_list.
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (drawer.getChildAt(i).getTag() instanceof InverterEntity)
                accounts.add((InverterEntity) drawer.getChildAt(i).getTag());
        assertEquals("[Second, Third, First]", names(accounts));
    }

    /**
     * Joins the names with List.toString, which gives for example [Second, Third, First].
     */
    private static String names(List<InverterEntity> systems) {
        List<String> names = new java.util.ArrayList<String>();
        for (InverterEntity system : systems)
            names.add(system.getName());
        return names.toString();
    }

    @Test
    public void swipedSystemCanBeBroughtBackWithUndo() throws Exception {
        // A null address is enough here, since only the row in the list matters.
        system("Roof", null, 0);
        RecyclerView list = systemsList();

        // Swiping to the start removes the only row from the adapter at once, which sets
        // emptyState.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(((SystemsAdapter) list.getAdapter()).emptyState.get());
        // Runs pending work before the snackbar is searched for, and again after Undo so the
        // restored system is back in the adapter.
        run.runServices();
        findSnackbar((android.view.ViewGroup) list.getRootView())
                .findViewById(android.support.design.R.id.snackbar_action).performClick();
        run.runServices();

        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(((SystemsAdapter) list.getAdapter()).emptyState.get());
        assertEquals(1, run.inverters().countOf());
    }

    /**
     * Depth-first search of the view tree for the first SnackbarLayout. It returns null when there
     * is none, and the caller's findViewById would then throw NullPointerException.
     */
    private static android.support.design.widget.Snackbar.SnackbarLayout findSnackbar(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof android.support.design.widget.Snackbar.SnackbarLayout)
                return (android.support.design.widget.Snackbar.SnackbarLayout) child;
            if (child instanceof android.view.ViewGroup) {
                android.support.design.widget.Snackbar.SnackbarLayout found = findSnackbar((android.view.ViewGroup) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
