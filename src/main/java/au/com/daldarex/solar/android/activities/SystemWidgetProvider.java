package au.com.daldarex.solar.android.activities;

import android.appwidget.AppWidgetProvider;

/**
 * Implementation of App Widget functionality.
 */
public class SystemWidgetProvider extends AppWidgetProvider {}
