/*
 * Configuration screen for a home screen widget: it lists the inverter systems stored in the
 * ORMLite database in a spinner and preselects the one already saved for this widget. The add
 * button stores the chosen system's id in private SharedPreferences under "appwidget_" plus the
 * widget id, then returns RESULT_OK with the widget id. The static helpers save, load, clear and
 * label that mapping for other callers. Subclasses supply onSystemSaved and may narrow
 * queryAllSystems, and a missing widget id or an empty system list ends the activity with the
 * cancelled result.
 */
package au.com.daldarex.solar.android.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.com.daldarex.android.BaseActivity;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configuration screen for the {@link SystemWidgetProvider SystemWidgetProvider} AppWidget.
 */
public abstract class SystemWidgetConfigureActivity extends BaseActivity {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id; in that case onCreate
     * finishes immediately.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    Spinner spinner;
    View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final InverterEntity system = (InverterEntity) spinner.getSelectedItem();
            // When the button is clicked, store the selected system for this widget
            saveWidgetSystem(SystemWidgetConfigureActivity.this, appWidgetId, system);

            // Runs after the preference write is queued and before the result is set and the
            // activity finishes.
            onSystemSaved();

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    protected abstract void onSystemSaved();

    static void saveWidgetSystem(
            final Context context, final int appWidgetId, final InverterEntity system) {
        // The file is named after this class, so save, load and clear share one store; widget 42,
        // for example, maps under key "appwidget_42".
        final SharedPreferences prefs = context.getSharedPreferences(
                SystemWidgetConfigureActivity.class.getName(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appwidget_" + appWidgetId, system.getId());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later loadWidgetSystem in the same process sees the new value.
        editor.apply();
    }

    static InverterEntity loadWidgetSystem(final Context context, final int appWidgetId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SystemWidgetConfigureActivity.class.getName(), Context.MODE_PRIVATE);
        // -1 marks a widget with no saved system; any negative id skips the database and returns
        // null.
        final int systemId = prefs.getInt("appwidget_" + appWidgetId, -1);
        InverterEntity system = null;
        if (systemId >= 0) {
            DatabaseHelper databaseHelper = null;
            try {
                // The helper is released in finally only if it was acquired; any failure is
                // rethrown wrapped in an unchecked UtilsjException. queryForId gives null when the
                // row no longer exists.
                databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                final Dao<InverterEntity, Integer> dao = databaseHelper.getInverterEntityDao();
                system = dao.queryForId(systemId);
            } catch (final Exception e) {
                throw new UtilsjException(e);
            } finally {
                if (databaseHelper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
        return system;
    }

    static String getWidgetLabel(final Context context, final InverterEntity system) {
        // A null system, such as one deleted since it was chosen, shows the appwidget_not_found
        // string instead of a name.
        if (system != null)
            return system.getSystemName();
        else
            return context.getString(R.string.appwidget_not_found);
    }

    static void clearWidgetSystem(final Context context, final int appWidgetId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                SystemWidgetConfigureActivity.class.getName(), Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove("appwidget_" + appWidgetId);
        editor.apply();
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        spinner = (Spinner) findViewById(R.id.appwidget_spinner);
        findViewById(R.id.add_button).setOnClickListener(addClickListener);

        // Find the widget id from the intent.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without extras, or without the id extra, appWidgetId remains invalid and the check
            // below finishes the activity.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        else {
            final List<InverterEntity> systems = new ArrayList<InverterEntity>();
            DatabaseHelper databaseHelper = null;
            try {
                databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
                final Dao<InverterEntity, Integer> dao = databaseHelper.getInverterEntityDao();
                systems.addAll(queryAllSystems(dao));
                // The systems are sorted by InverterEntity's natural ordering before the adapter
                // is built, so the spinner shows them in that order.
                Collections.sort(systems);
            } catch (final Exception e) {
                throw new UtilsjException(e);
            } finally {
                if (databaseHelper != null)
                    OpenHelperManager.releaseHelper();
            }
            if (systems.isEmpty()) {
                // With nothing to choose from, a toast is shown and the activity finishes with the
                // cancelled result set above.
                Toast.makeText(this, R.string.appwidget_no_systems, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                spinner.setAdapter(new SystemSpinnerAdapter(systems));
                final InverterEntity selectedSystem = loadWidgetSystem(this, appWidgetId);
                if (selectedSystem != null) {
                    // The match relies on InverterEntity.equals, since the saved system comes from
                    // a separate query; with no match the spinner keeps its default selection.
                    final int selectedSystemId = systems.indexOf(selectedSystem);
                    if (selectedSystemId >= 0)
                        spinner.setSelection(selectedSystemId);
                }
            }
        }
    }

    /**
     * Hook for subclasses to limit which systems are offered; by default every row is returned.
     */
    protected List<InverterEntity> queryAllSystems(final Dao<InverterEntity, Integer> dao)
            throws SQLException {
        return dao.queryForAll();
    }

    @Override
    protected boolean hasBannerAds() {
        return true;
    }

    @Override
    protected boolean hasInterstitialAds() {
        return false;
    }

    public class SystemSpinnerAdapter extends ArrayAdapter<InverterEntity> implements SpinnerAdapter {
        public SystemSpinnerAdapter(final List<InverterEntity> systems) {
            super(SystemWidgetConfigureActivity.this,
                    android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1,
                    systems);
        }
        /**
         * Returns the system's database id, or 0 when the index is past the end or the item is
         * null.
         */
        @Override
        public long getItemId(final int index) {
            final long id;
            if (index >= getCount()) {
                id = 0;
            } else {
                final InverterEntity system = getItem(index);
                if (system == null)
                    id = 0;
                else
                    id = system.getId();
            }
            return id;
        }
        @Override
        public View getView(
                final int position,
                final View convertView,
                final ViewGroup parent) {
            final LayoutInflater inflater = getLayoutInflater();
            final TextView dropDownTextView;
            final View dropDownView;
            // A new row is inflated without attaching it to the parent and its TextView is cached
            // in the tag, so a recycled view skips findViewById.
            if (convertView == null) {
                dropDownView = inflater.inflate(
                        android.R.layout.simple_spinner_dropdown_item,
                        parent,
                        false);
                dropDownTextView = (TextView) dropDownView.findViewById(android.R.id.text1);
                dropDownView.setTag(dropDownTextView);
            } else {
                dropDownView = convertView;
                dropDownTextView = (TextView) dropDownView.getTag();
            }
            dropDownTextView.setText(getItem(position).getSystemName());
            return dropDownView;
        }
        @Override
        public View getDropDownView(
                final int position,
                final View convertView,
                final ViewGroup parent) {
            // The open drop-down list uses the same row layout as the closed spinner.
            return getView(position, convertView, parent);
        }
    }
}
