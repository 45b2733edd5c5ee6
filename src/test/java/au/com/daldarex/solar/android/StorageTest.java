/*
 * Each test gets a fresh DatabaseUpdater bound to this application, empty tables and one stored
 * inverter. broadcast wraps readings in an InverterHistory, sends them on the local broadcast
 * manager and idles the main looper. The updater's tasks run inline, so the rows are written
 * before the next assertion. The first test sends two overlapping batches and checks which rows
 * are added, kept or merged. The second round-trips a backup and then restores a stream whose
 * version the helper refuses.
 */
package au.com.daldarex.solar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * The database side: DatabaseUpdater merges the engine's broadcast readings into oxleysolar.db,
 * and DatabaseHelper backs it up and restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private OSApplication app;
    private DatabaseHelper helper;
    private InverterEntity inverter;

    @Before
    public void setUp() throws Exception {
        app = (OSApplication) RuntimeEnvironment.getApplication();
        // the database updater's tasks run at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The updater is restarted before the database is opened, so its receiver belongs to this
        // test's application.
        ProcessState.restartDatabaseUpdater(app);
        helper = ProcessState.openEmptyDatabase(app);
        inverter = new InverterEntity();
        inverter.setName("Roof");
        // ORMLite's create stores the generated id in this same object, which every entity and
        // every broadcast then refer to.
        helper.getInverterEntityDao().create(inverter);
    }

    @After
    public void tearDown() {
        // Balances the getHelper in openEmptyDatabase.
        OpenHelperManager.releaseHelper();
    }

    /**
     * All timestamps share one fixed month and year, so tests vary only day, hour and minute;
     * at(10, 10, 5) is 10:05 on day 10.
     */
    private static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, 0, day, hour, minute).getTime();
    }

    private StatusEntity status(Date when, long power, DataSource source) {
        // power and pvoPower start equal, so a later change to pvoPower alone shows what PVOutput
        // supplied.
        StatusEntity status = new StatusEntity(inverter, when);
        status.setPower(power);
        status.setPvoPower(power);
        status.addSource(source);
        return status;
    }

    private OutputEntity output(int day, double energy) {
        OutputEntity output = new OutputEntity(inverter, at(day, 0, 0));
        output.setDayEnergy(energy);
        output.addSource(DataSource.Inverter);
        return output;
    }

    /**
     * The minute equals the counter, so event(2) always lands at 06:02 on day 10 and is the same
     * event when sent again.
     */
    private EventEntity event(int counter) {
        EventEntity event = new EventEntity();
        event.setInverter(inverter);
        event.setDateTime(at(10, 6, counter));
        event.setUserGroup(ConnectionConfig.AccessLevel.User);
        event.setCounter(counter);
        return event;
    }

    /** Sends what the engine broadcasts after a successful read, and lets the update run. */
    private void broadcast(List<StatusEntity> statuses, List<OutputEntity> outputs, List<EventEntity> events) {
        // The calendar holds the current time and plays no part in the assertions.
        InverterHistory history = new InverterHistory(inverter, new GregorianCalendar());
        history.addStatuses(statuses);
        history.addOutputs(outputs);
        history.addEvents(events);
        Intent intent = new Intent("inverter_data_updated");
        // The success flag is always set; that is the only outcome these tests send.
        intent.putExtra("inverter_data_success", true);
        intent.putExtra("inverter_entity", inverter);
        intent.putExtra("inverter_data", history);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<StatusEntity> storedStatuses() throws Exception {
        // Sorted ascending by date_time, so the list index follows time: index 1 is the 10:05
        // reading.
        return helper.getStatusEntityDao().queryBuilder().orderBy("date_time", true).query();
    }

    @Test
    public void broadcastReadingsAreStoredAndALaterRunAddsOnlyTheNewRows() throws Exception {
        List<StatusEntity> statuses = new ArrayList<StatusEntity>();
        // Minutes 0, 5 and 10 give powers 1000, 1005 and 1010.
        for (int minute = 0; minute <= 10; minute += 5)
            statuses.add(status(at(10, 10, minute), 1000 + minute, DataSource.Inverter));
        List<OutputEntity> outputs = new ArrayList<OutputEntity>();
        outputs.add(output(8, 20.5));
        outputs.add(output(9, 21.5));
        List<EventEntity> events = new ArrayList<EventEntity>();
        events.add(event(1));
        events.add(event(2));
        broadcast(statuses, outputs, events);

        List<StatusEntity> stored = storedStatuses();
        assertEquals(3, stored.size());
        assertEquals(1005, stored.get(1).getPower());
        // Only the Inverter source was added, yet the stored row is expected to carry Local as
        // well.
        assertTrue(stored.get(1).isDataSource(DataSource.Local));
        assertEquals(2, helper.getOutputEntityDao().countOf());
        assertEquals(2, helper.getEventEntityDao().countOf());

        // Later that day: the same inverter readings come again (one with another value), two new
        // ones follow, and PVOutput adds what it holds for 10:10.
        statuses.clear();
        // Minutes 0 to 20 give five readings; the one at 10:05 now has power 9999 instead of 1005.
        for (int minute = 0; minute <= 20; minute += 5)
            statuses.add(status(at(10, 10, minute), minute == 5 ? 9999 : 1000 + minute, DataSource.Inverter));
        // Index 2 is the 10:10 reading, which already exists in the database.
        StatusEntity fromPvo = statuses.get(2);
        fromPvo.addSource(DataSource.PVOutput);
        fromPvo.setPvoPower(777);
        fromPvo.setPvoUpdatedDate(at(10, 12, 0));
        outputs.clear();
        outputs.add(output(9, 21.5));
        outputs.add(output(10, 3.5));
        events.clear();
        events.add(event(2));
        events.add(event(3));
        broadcast(statuses, outputs, events);

        stored = storedStatuses();
        // Three stored rows plus the new 10:15 and 10:20 readings make five; the repeated times
        // add no rows.
        assertEquals(5, stored.size());
        // An inverter reading already stored is kept as it was.
        assertEquals(1005, stored.get(1).getPower());
        // PVOutput's values are merged into the stored row, which now counts as uploaded.
        assertEquals(777, stored.get(2).getPvoPower());
        assertTrue(stored.get(2).isDataSource(DataSource.PVOutput));
        assertTrue(stored.get(2).isUploaded());
        assertEquals(1020, stored.get(4).getPower());
        // Day 9's output and event 2 repeat, while day 10's output and event 3 are new, so each
        // table goes from two rows to three.
        assertEquals(3, helper.getOutputEntityDao().countOf());
        assertEquals(3, helper.getEventEntityDao().countOf());
    }

    @Test
    public void backupRestoresTheRowsAndAWrongVersionLeavesTheDatabaseAlone() throws Exception {
        // Written straight through the DAO, bypassing the updater.
        helper.getStatusEntityDao().create(status(at(10, 10, 0), 1500, DataSource.Inverter));
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        // 0 means success; a refused restore returns a string resource id instead, as checked
        // further down.
        assertEquals(0, helper.backupDatabase(backup));

        helper.getStatusEntityDao().create(status(at(10, 10, 5), 1600, DataSource.Inverter));
        // The restore replaces the table contents, so the 10:05 row written after the backup is
        // gone.
        assertEquals(0, helper.restoreDatabase(new ByteArrayInputStream(backup.toByteArray())));
        List<StatusEntity> stored = storedStatuses();
        assertEquals(1, stored.size());
        assertEquals(1500, stored.get(0).getPower());
        assertEquals(inverter.getId(), stored.get(0).getInverter().getId());

        ByteArrayOutputStream old = new ByteArrayOutputStream();
        // A gzip text stream holding only a version header, which the helper is expected to
        // refuse.
        Writer writer = new OutputStreamWriter(new GZIPOutputStream(old), "UTF-8");
        writer.write("-- VER: 33\n");
        writer.close();
        assertEquals(R.string.preferences_backup_wrong_version,
                helper.restoreDatabase(new ByteArrayInputStream(old.toByteArray())));
        // Both the status row and the inverter survive the refused restore.
        assertEquals(1, storedStatuses().size());
        assertEquals(1, helper.getInverterEntityDao().countOf());
    }
}
