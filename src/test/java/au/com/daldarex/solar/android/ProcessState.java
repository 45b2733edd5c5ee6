/*
 * Resets the app's process-wide objects between Robolectric tests by reaching into their private
 * fields with ReflectionHelpers. It covers the InverterConnection instance's collections,
 * OpenHelperManager's static helper and count, and DatabaseUpdater's static instance.
 * awaitDatabaseUpdater and the updater share the object in DatabaseUpdater's static lock field.
 * Fields are named as strings, so a renamed field fails only when the test runs.
 */
package au.com.daldarex.solar.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps some objects for the whole process (the engine, the database updater, ORMLite's
 * helper); tests of one class start each of them afresh through these.
 */
public final class ProcessState {
    private ProcessState() {
    }

    /** Empties the engine's queue, alarms and what it remembers of inverters and locations. */
    public static void emptyEngine() {
        // Each collection is cleared in place, so the engine keeps the objects it already refers
        // to; a field that is renamed or stops being a Map or List makes this throw.
        InverterConnection engine = InverterConnection.getInstance();
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(engine, "alarms")).clear();
        ((java.util.List<?>) ReflectionHelpers.getField(engine, "immediateQueue")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(engine, "connectedInverters")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(engine, "locations")).clear();
        ((java.util.List<?>) ReflectionHelpers.getField(engine, "locatingAddresses")).clear();
    }

    /** Drops a database helper an earlier test left open, so its database is not carried over. */
    public static void forgetDatabaseHelper() {
        // Clearing both statics makes the next getHelper build a new helper with its count
        // starting from zero; the dropped helper is not closed here.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
    }

    /** Binds the database updater to this test's application. */
    public static void restartDatabaseUpdater(Context app) {
        Object updater = ReflectionHelpers.getStaticField(DatabaseUpdater.class, "instance");
        if (updater != null)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(ReflectionHelpers.<BroadcastReceiver>getField(updater, "receiver"));
        // The old receiver is read and unregistered before the static field is cleared, because
        // after that this code can no longer reach it and it would go on receiving broadcasts
        // beside the new updater's.
        ReflectionHelpers.setStaticField(DatabaseUpdater.class, "instance", null);
        DatabaseUpdater.initialize(app);
    }

    /**
     * Waits until the database updater's task has drained its queue, so it does not go on writing
     * into the next test's database.
     */
    public static void awaitDatabaseUpdater() throws InterruptedException {
        Object updater = ReflectionHelpers.getStaticField(DatabaseUpdater.class, "instance");
        Object lock = ReflectionHelpers.getStaticField(DatabaseUpdater.class, "lock");
        // The wait is capped at ten seconds and then carries on without failing, so an updater
        // that is still busy shows up in the next test rather than here.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (lock) {
                if (!ReflectionHelpers.<Boolean>getField(updater, "updating"))
                    break;
            }
            // Sleeping outside the synchronized block leaves the lock free, so the updater can
            // finish and clear its flag.
            Thread.sleep(10);
        }
        // Work the updater posted back to the main looper runs here, before the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the database helper, to be held for the whole test, with every table emptied. */
    public static DatabaseHelper openEmptyDatabase(Context app) throws java.sql.SQLException {
        // getHelper raises OpenHelperManager's count, so each call needs a matching releaseHelper.
        // Tables that refer to an inverter are cleared before the inverter table itself.
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        for (Class<?> table : new Class<?>[] {StatusEntity.class, OutputEntity.class, EventEntity.class, InverterEntity.class})
            TableUtils.clearTable(helper.getConnectionSource(), table);
        return helper;
    }
}
