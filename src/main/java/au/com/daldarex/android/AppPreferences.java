package au.com.daldarex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Static helpers over the default shared preferences.
 */
public class AppPreferences {
    protected static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes a default only for keys not yet stored, so user choices are kept. The caller must
     * commit or apply the editor.
     */
    protected static void setTranslucentDefaults(Context context, SharedPreferences prefs,
                                                 SharedPreferences.Editor prefsEdit) {
        // Write translucent status bar
        if (!prefs.contains("os.translucent_statusbar")) {
            prefsEdit.putBoolean("os.translucent_statusbar", true);
        }

        // Write translucent navbar
        if (!prefs.contains("os.translucent_navbar")) {
            prefsEdit.putBoolean("os.translucent_navbar", true);
        }
    }

    /**
     * Returns <tt>true</tt> if the status bar uses translucent decor;
     * <tt>false</tt> otherwise.
     * @param context the application context.
     * @return <tt>true</tt> if the status bar uses translucent decor.
     */
    public static boolean isTranslucentStatusBar(Context context) {
        // Lollipop and later are always translucent whatever is stored. KitKat reads the
        // preference, default true, and earlier levels are never translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getPrefs(context).getBoolean("os.translucent_statusbar", true);
        } else {
            return false;
        }
    }

    /**
     * Returns <tt>true</tt> if the nav bar uses translucent decor;
     * <tt>false</tt> otherwise.
     * @param context the application context.
     * @return <tt>true</tt> if the nav bar uses translucent decor.
     */
    public static boolean isTranslucentNavBar(Context context) {
        // On KitKat the nav bar is translucent only if the status bar is too.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                !isTranslucentStatusBar(context)) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getPrefs(context).getBoolean("os.translucent_navbar", true);
        } else {
            return false;
        }
    }

    /**
     * Returns the name of the current theme.
     * @param context the application context.
     * @return the name of the current theme.
     */
    public static String getThemeName(Context context) {
        final SharedPreferences PREFS = getPrefs(context);
        // The stored value must be an AppTheme name. BLUE is used when nothing is stored.
        return PREFS.getString("theme", BaseApplication.AppTheme.BLUE.name());
    }
}
