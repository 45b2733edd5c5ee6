/*
 * Deletes one or more inverters and their status and output rows on a background task, then
 * updates the UI that started it. The three start methods choose the UI wiring: an adapter with an
 * action mode, an activity to finish, or no progress display. deleteInverters opens a helper,
 * deletes each inverter and the rows that depend on it, releases the helper and reloads the
 * application's inverter list. onTaskFinished then removes the entities from the adapter, ends the
 * action mode, finishes the activity and refreshes the widgets.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.android.activities.SystemsAdapter;
import au.com.daldarex.solar.android.activities.PVOutputBatchUploadWidget;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

public class DeleteSystemTask extends ProgressAsyncTask {

    private volatile Activity activity;
    private volatile SystemsAdapter listener;
    private volatile ActionMode actionMode;
    private final Context context2;
    private final InverterEntity[] entities;

    public static void startWithActions(Context context, SystemsAdapter listener, ActionMode actionMode, InverterEntity... entities) {
        // Starts only when getCurrent() returns null; otherwise the request is dropped.
        if (getCurrent() == null) {
            new DeleteSystemTask(context, listener, actionMode, entities).execute(new String[0]);
        }
    }

    public static void startForActivity(Context context, Activity caller, InverterEntity entity) {
        if (getCurrent() == null) {
            new DeleteSystemTask(context, caller, true, entity).execute(new String[0]);
        }
    }

    public static void startSilently(Context context, InverterEntity entity) {
        // Skips the getCurrent check and passes showProgress false; no listener, action mode or
        // activity is set.
        new DeleteSystemTask(context, null, false, entity).execute(new String[0]);
    }

    @Override
    protected String getTaskName() {
        return "DeleteSystemTask";
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The start methods pass an empty string array, and deleteInverters does not read it.
        return deleteInverters((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onTaskFinished((Boolean) result);
    }

    private DeleteSystemTask(Context context, SystemsAdapter listener, ActionMode actionMode, InverterEntity... entities) {
        super(context);
        context2 = context;
        this.entities = entities;
        this.listener = listener;
        this.actionMode = actionMode;
    }

    private DeleteSystemTask(Context context, Activity caller, boolean showProgress, InverterEntity... entities) {
        super(context, showProgress);
        this.context2 = context;
        this.entities = entities;
        this.activity = caller;
    }

    protected Boolean deleteInverters(String... data) {
        DatabaseHelper databaseHelper = null;
        try {
            databaseHelper = OpenHelperManager.getHelper(context2, DatabaseHelper.class);
            Dao<InverterEntity, Integer> inverterDao = databaseHelper.getInverterEntityDao();
            Dao<OutputEntity, Integer> outputDao = databaseHelper.getOutputEntityDao();
            Dao<StatusEntity, Integer> statusDao = databaseHelper.getStatusEntityDao();

            // Dependent data goes first: status and output rows are deleted, inverters pointing at
            // this one through root_inverter_id are detached, and only then is the inverter row
            // deleted.
            for (InverterEntity entity : entities) {
                DeleteBuilder<StatusEntity, Integer> statusDelete = statusDao.deleteBuilder();
                statusDelete.where().eq("inverter", entity);
                statusDelete.delete();

                DeleteBuilder<OutputEntity, Integer> outputDelete = outputDao.deleteBuilder();
                outputDelete.where().eq("inverter", entity);
                outputDelete.delete();

                // detach systems that use this one as their root
                Where<InverterEntity, Integer> where = inverterDao.queryBuilder().where();
                where.eq("root_inverter_id", entity);
                for (InverterEntity update : where.query()) {
                    update.setRootInverter(null);
                    inverterDao.update(update);
                }

                inverterDao.delete(entity);
            }
        } catch (Exception e) {
            // The wrapped exception skips reloadInverters and the true result, while finally still
            // releases the helper.
            throw new UtilsjException(e);
        } finally {
            // Released only when getHelper succeeded, so each getHelper is paired with exactly one
            // releaseHelper.
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        ((OSApplication) context2.getApplicationContext()).reloadInverters();

        return true;
    }

    @Override
    public void dismissDialog() {
        // Clearing it here means onTaskFinished will not finish an action mode whose dialog was
        // already dismissed.
        actionMode = null;
        super.dismissDialog();
    }

    public void attachActivity(Context context, Activity caller) {
        activity = caller;
        super.attachContext(context);
    }

    @Override
    protected void onTaskFinished(Boolean result) {
        // Entities leave the adapter only when the deletion returned true.
        if (result && (listener != null)) {
            for (InverterEntity entity : entities) {
                listener.removeEntity(entity);
            }
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        super.onTaskFinished(result);
        if (activity != null) {
            activity.finish();
        }
        PVOutputBatchUploadWidget.updateAllWidgets(context2);
    }
}
