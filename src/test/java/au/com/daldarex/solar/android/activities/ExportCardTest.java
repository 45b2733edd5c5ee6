/*
 * Tests the export card on the Details screen in two states, against data held by an `AppRun` and
 * an activity built with Robolectric. `setUp` stores one inverter so the card has a system to
 * export from. `exportCard` builds or reuses the activity and opens the Details item. Tests that
 * need the export feature must buy it (through `PurchasesTest.buySubscription`) after the activity
 * exists and before the card is opened. `tearDown` stops the run after every test.
 */
package au.com.daldarex.solar.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The export card on the Details screen: unpaid it offers only the unlock button; with the
 * export feature bought it asks for a date range and exports to the file picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportCardTest {
    /**
     * Holds the app environment for one test; created fresh in `setUp` and stopped in `tearDown`.
     */
    private AppRun run;
    /**
     * Stays null until a test or `exportCard` builds the activity, so one test uses one activity.
     */
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // `AppRun` parses this colon-separated string itself; the tests use it as given.
        run = new AppRun("1234:secret:0:Home:-27.5:153.0:10");
        InverterEntity inverter = new InverterEntity(AppRun.STAND_IN, null);
        inverter.setName("Roof");
        run.store(inverter);
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so one test's run cannot leak into the next.
        run.stop();
    }

    /** Opens the Details screen and returns the export card's view. */
    private View exportCard() throws Exception {
        // `boughtCardExportsTheRangeToThePickedFile` builds the activity before buying, and that
        // same activity must be reused here rather than replaced.
        if (activity == null)
            activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // `selectNavItem` is called by reflection with item 1 to switch to the Details screen, as
        // a tap on the navigation item would.
        ReflectionHelpers.callInstanceMethod(activity, "selectNavItem",
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        // The button may appear only after the screen has loaded, so this polls until it exists
        // instead of reading it at once.
        run.waitFor(() -> activity.findViewById(R.id.csv_export_button) != null);
        // The card is taken as the export button's grandparent, so this breaks if the layout nests
        // the button at a different depth.
        return (View) activity.findViewById(R.id.csv_export_button).getParent().getParent();
    }

    @Test
    public void unpaidCardShowsOnlyTheUnlockOffer() throws Exception {
        View card = exportCard();
        assertEquals(View.VISIBLE, card.findViewById(R.id.export_require_pro).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.unlockFeaturesButtonLayout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.exportButtonLayout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.startDateLayout).getVisibility());
    }

    /**
     * Opens the date picker behind one of the card's date layouts and confirms `date` in it.
     */
    private void pickDate(View card, int layout, GregorianCalendar date) {
        card.findViewById(layout).performClick();
        // Idling the main looper lets the click's posted work show the dialog before it is fetched
        // as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // `Calendar.MONTH` is zero-based, as `DatePicker` expects, so the month passes through
        // unchanged.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work posted by the confirm button reaches the card before the next
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boughtCardExportsTheRangeToThePickedFile() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PurchasesTest.buySubscription(run.app, run.app.buildKeySuffix());
        View card = exportCard();
        assertEquals(View.GONE, card.findViewById(R.id.export_require_pro).getVisibility());

        // No range yet: the card asks for one.
        card.findViewById(R.id.csv_export_button).performClick();
        // The snackbar is shown through the main looper, so it can only be found after idling.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.enter_date_range), snackbar.getText().toString());

        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        pickDate(card, R.id.startDateLayout, yesterday);
        // Start and end are both yesterday, giving a one-day range.
        pickDate(card, R.id.endDateLayout, yesterday);
        card.findViewById(R.id.csv_export_button).performClick();

        // The document picker returns the file the user created.
        File file = new File(run.app.getCacheDir(), "card_export.csv");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // Plays the picker's answer: a file URI in the cache directory, where the export writes.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The export runs as a `ProgressAsyncTask`; the file is read only once no task is current.
        run.waitFor(() -> ProgressAsyncTask.getCurrent() == null);

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("Date,Time,Power (W),Energy (Wh)", lines.get(0));
        // More than one line means at least one data row was written below the header for
        // yesterday.
        assertTrue(lines.size() > 1);
    }
}
