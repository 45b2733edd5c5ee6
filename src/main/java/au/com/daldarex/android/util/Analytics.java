/*
 * Each track method formats its fields into one line of text. send writes that line to the device
 * log only while the enabled flag is true. The flag is set from the application by init and
 * refreshed by applySettings, so nothing is logged before init runs.
 */
package au.com.daldarex.android.util;

import android.util.Log;

import au.com.daldarex.android.BaseApplication;

import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Tracks screens, events, timings and purchases. Nothing is tracked while the user has switched
 * analytics off (os.analytics_enable); what is tracked goes to the device log under "Analytics".
 */
public class Analytics {
    /**
     * Volatile, so a change made by applySettings is seen by track calls on any thread.
     */
    private static volatile boolean enabled = false;

    /**
     * Called once from the application's onCreate.
     */
    public static void init(BaseApplication application) {
        applySettings(application);
    }

    /**
     * Reads the analytics switch again, after the user changed it.
     */
    public static void applySettings(BaseApplication application) {
        enabled = application.isAnalyticsEnabled();
    }

    public static void trackScreen(String screenName) {
        send("screen", screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        // Passes 0 as the value. For example, trackEvent("ui", "tap", "save") logs "event: ui tap
        // save 0".
        trackEvent(category, action, label, 0L);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        send("event", category + " " + action + " " + label + " " + value);
    }

    public static void trackTiming(String category, String name, String label, long millis) {
        send("timing", category + " " + name + " " + label + " " + millis + " ms");
    }

    /**
     * The product record is null when billing could not list it.
     */
    public static void trackPurchase(SkuDetails product, TransactionDetails details) {
        // Either record may be null. With no product and an order X, the line is "purchase:
        // unknown product X"; with no details, the order part is dropped.
        send("purchase", (product != null ? product.productId + " " + product.priceText : "unknown product")
                + (details != null ? " " + details.orderId : ""));
    }

    private static void send(String type, String text) {
        if (enabled) {
            Log.i("Analytics", type + ": " + text);
        }
    }
}
