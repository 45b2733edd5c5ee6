/*
 * Configuration screen for the batch upload widget, built on SystemWidgetConfigureActivity. It
 * closes at once with a toast when there is no PVOutput account; otherwise it offers the filtered
 * systems and redraws the widget once a choice is saved.
 */
package au.com.daldarex.solar.android.activities;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.widget.Toast;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Lets the user pick the system a batch upload widget is for; only systems with a
 * Bluetooth address and a PVOutput system id are offered.
 */
public class PVOutputBatchUploadWidgetConfigureActivity extends SystemWidgetConfigureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OSApplication app = (OSApplication) getApplicationContext();
        // The account check runs after super.onCreate, so the base setup has already happened by
        // the time finish is called.
        if (!app.hasPvoOutputAccount()) {
            Toast.makeText(this, R.string.appwidget_no_systems, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.pvoutput_batch_upload_widget_configure;
    }

    @Override
    public String getScreenName() {
        return "PVOutputBatchUploadWidgetConfigureActivity";
    }

    @Override
    protected List<InverterEntity> queryAllSystems(Dao<InverterEntity, Integer> inverterDao)
        throws SQLException {
        QueryBuilder<InverterEntity, Integer> query = inverterDao.queryBuilder();
        Where<InverterEntity, Integer> where = query.where();
        where.isNotNull("bt_address").and().isNotNull("pvo_system_id");
        return where.query();
    }

    @Override
    protected void onSystemSaved() {
        // Redraws the configured widget at once, so it shows its system without waiting for the
        // next update broadcast.
        PVOutputBatchUploadWidget.updateWidget(this,
                                               AppWidgetManager.getInstance(this), appWidgetId);
    }

}
