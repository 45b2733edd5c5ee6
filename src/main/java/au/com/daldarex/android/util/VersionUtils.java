/*
 * API-level checks, so callers branch on a named feature instead of comparing SDK numbers
 * themselves.
 */
package au.com.daldarex.android.util;

import android.os.Build;

/**
 * Checks for platform features by API level.
 */
public class VersionUtils {
    /**
     * AlarmManager.setAlarmClock exists from Lollipop (API 21).
     */
    public static boolean supportsAlarmClock() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
