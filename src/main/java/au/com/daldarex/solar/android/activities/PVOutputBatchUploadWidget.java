/*
 * Draws and drives home-screen widgets that start a PVOutput batch upload for one saved system.
 * Each widget id maps to a system stored by PVOutputBatchUploadWidgetConfigureActivity, and
 * updateWidget reads that mapping to build the RemoteViews. The widget shows one of three things:
 * the upload button with the last-upload time, a progress bar while the current upload task is for
 * this system, or a notice when cancelIapCheck is false. A tap broadcasts "batchUpload" back to
 * this provider, and onReceive looks the system up again and starts the upload. The static helpers
 * redraw every widget or only those bound to one system.
 */
package au.com.daldarex.solar.android.activities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.PVOutputBatchUploadTask;
import au.com.daldarex.solar.android.entities.InverterEntity;

import java.util.ArrayList;
import java.util.Date;

/**
 * An widget to kick-off the batch upload for a given system.
 */
public class PVOutputBatchUploadWidget extends SystemWidgetProvider {

    /**
     * Builds the whole view on each call and pushes it to the manager, so every call replaces what
     * the widget showed before.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        OSApplication app = (OSApplication) context.getApplicationContext();
        InverterEntity system =
            PVOutputBatchUploadWidgetConfigureActivity.loadWidgetSystem(context, appWidgetId);
        String widgetText =
            PVOutputBatchUploadWidgetConfigureActivity.getWidgetLabel(context, system);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                                            R.layout.pvoutput_batch_upload_widget);
        views.setTextViewText(R.id.appwidget_text, widgetText);
        if (app.cancelIapCheck()) {
            views.setViewVisibility(R.id.appwidget_require_pro, View.GONE);
            // A widget with no saved system gets the no-previous-upload text, and further down it
            // gets no button.
            Date lastUpdated = system == null ? null : system.getLastBatchUpload();
            String widgetDate;
            if (lastUpdated != null) {
                // Date and time use the device's locale formats and then fill the
                // appwidget_last_upload template.
                widgetDate = DateFormat.getDateFormat(context).format(lastUpdated)
                    + " " + DateFormat.getTimeFormat(context).format(lastUpdated);
                widgetDate = String.format(context.getResources().getString(R.string.appwidget_last_upload),
                    widgetDate);
            } else {
                widgetDate = context.getResources().getString(R.string.appwidget_no_prev_upload);
            }
            views.setTextViewText(R.id.appwidget_date, widgetDate);

            Intent intent = new Intent(context, PVOutputBatchUploadWidget.class);
            intent.setAction("batchUpload");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id is the PendingIntent request code. PendingIntents that differ only in
            // their extras are treated as the same, so without it every widget would share one
            // intent carrying a single widget id.
            views.setOnClickPendingIntent(R.id.batch_upload_button,
                                          PendingIntent.getBroadcast(context, appWidgetId, intent,
                                                                     PendingIntent.FLAG_IMMUTABLE));

            PVOutputBatchUploadTask task = (PVOutputBatchUploadTask) PVOutputBatchUploadTask.getCurrent();
            // Progress appears only on widgets whose system matches the running task. The bar's
            // maximum is the task's total days, and it stays indeterminate until data is received.
            if (task != null && task.isCurrentInverter(system)) {
                views.setViewVisibility(R.id.batch_upload_button, View.GONE);
                views.setViewVisibility(R.id.batch_upload_progress, View.VISIBLE);
                views.setProgressBar(R.id.batch_upload_progress, task.getTotalDays(),
                                     task.getProgress(), !task.isDataReceived());
            } else {
                views.setViewVisibility(R.id.batch_upload_button, system != null ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.batch_upload_progress, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.appwidget_require_pro, View.VISIBLE);
            views.setViewVisibility(R.id.batch_upload_button, View.GONE);
            views.setViewVisibility(R.id.batch_upload_progress, View.GONE);
        }
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Removes the stored system for each deleted widget, so later lookups for that id find
            // nothing.
            PVOutputBatchUploadWidgetConfigureActivity.clearWidgetSystem(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive handles the standard widget broadcasts first; this branch handles only
        // the button tap built in updateWidget. An intent without the id extra looks up id -1.
        if (intent.getAction().equals("batchUpload")) {
            InverterEntity system =
                PVOutputBatchUploadWidgetConfigureActivity.loadWidgetSystem(context,
                                                                            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                                                               -1));
            PVOutputBatchUploadTask.startUpload(context, system);
        }
    }

    public static void updateWidgetsForEntity(Context context, InverterEntity entity) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
            new ComponentName(context, PVOutputBatchUploadWidget.class));
        // Matching ids are collected first and redrawn afterwards. A widget counts when its saved
        // system equals the entity: with three widgets, two of them bound to the entity, two are
        // redrawn.
        ArrayList<Integer> systems = new ArrayList<Integer>();
        for (int appWidgetId : appWidgetIds) {
            InverterEntity widgetEntity = PVOutputBatchUploadWidgetConfigureActivity.loadWidgetSystem(context, appWidgetId);
            if (
                (widgetEntity != null && widgetEntity.equals(entity))) {
                systems.add(appWidgetId);
            }
        }
        for (Integer systemId : systems) {
            updateWidget(context, appWidgetManager, systemId);
        }
    }

    /**
     * Update all the widgets.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
            new ComponentName(context, PVOutputBatchUploadWidget.class));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
