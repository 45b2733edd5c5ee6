/*
 * Writes preference defaults that depend on the device and platform level, and upgrades settings
 * stored by older preference versions. All changes go into one editor that is committed at the
 * end. The static helpers pick defaults from the running build's API level and device identity.
 */
package au.com.daldarex.solar.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import au.com.daldarex.android.AppPreferences;
import au.com.daldarex.android.util.UiUtils;

public class PreferenceMigrator extends AppPreferences {

  /**
   * Every put goes through the single editor spe and takes effect only at the commit at the end,
   * so reads from sp still see the values stored before this call.
   */
  static void migratePreferences(OSApplication application) {
    // Set version specific defaults.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);
    SharedPreferences.Editor spe = sp.edit();

    if (!sp.contains("os.android_version")) {
      spe.putInt("os.android_version", Build.VERSION.SDK_INT);
    }

    setTranslucentDefaults(application, sp, spe);

    if (!sp.contains("os.live_dual_column")) {
      spe.putBoolean("os.live_dual_column", UiUtils.isLargeScreen(application));
    }

    if (!sp.contains("os.secure_connect")) {
      spe.putBoolean("os.secure_connect", isLenovoIdeaTab());
    }

    // On a first run the fd-leak flag gets the platform default. Otherwise, when the stored
    // platform level differs from the running one, a flag that no longer matches the default is
    // reset to it.
    if (!sp.contains("os.fd_leak_fix")) {
      spe.putBoolean("os.fd_leak_fix", isFdLeakFixDefault());
    } else if (sp.contains("os.android_version") &&
      (sp.getInt("os.android_version", Build.VERSION.SDK_INT) != Build.VERSION.SDK_INT) &&
      (isFdLeakFixEnabled(application) != isFdLeakFixDefault())) {
      spe.putBoolean("os.fd_leak_fix", isFdLeakFixDefault());
    }

    // A missing version reads as 102, so installs with no stored version skip every upgrade case
    // below.
    int currentVersion = sp.getInt("PREFERENCES_VERSION", 102);

    switch (currentVersion) {
      // Versions 0 to 2 fall through into the next group, so they get the fd-leak reset and both
      // translucent flags.
      case 0:
      case 1:
      case 2:
        spe.putBoolean("os.fd_leak_fix", isFdLeakFixDefault());

      case 3:
      case 100:
      case 101:
        spe.putBoolean("os.translucent_statusbar", true);
        spe.putBoolean("os.translucent_navbar", true);
        break;
    }

    // Runs after the fd-leak check above, which compares against the old stored level, and stores
    // the current level for the next start.
    if (sp.getInt("os.android_version", 0) != Build.VERSION.SDK_INT) {
      spe.putInt("os.android_version", Build.VERSION.SDK_INT);
    }

    // Verify report defaults.
    if (sp.getInt("os.version_code", 0) != 191116) {
      // The report-error flags are cleared except on test devices, and the stored code is updated
      // so this runs again only if it differs.
      if (!UiUtils.isTestDevice(application)) {
        spe.putBoolean("os.report_connection_errors", false);
        spe.putBoolean("os.report_pvoutput_errors", false);
      }
      spe.putInt("os.version_code", 191116);
    }

    if (currentVersion < 102) {
      // Any new version specific upgrades should be done in the above
      // switch statement in the order they were released.
      spe.putInt("PREFERENCES_VERSION", 102);
    }

    spe.commit();
  }


  public static boolean isFdLeakFixEnabled(Context context) {
    return getPrefs(context).getBoolean("os.fd_leak_fix", isFdLeakFixDefault());
  }


  /**
   * True only on API level 19.
   */
  private static boolean isFdLeakFixDefault() {
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
  }


  /**
   * Matches the manufacturer and a model prefix without regard to case; a null build field gives
   * false.
   */
  private static boolean isLenovoIdeaTab() {
    boolean rtn = false;
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (manufacturer != null && model != null) {
      manufacturer = manufacturer.toUpperCase();
      model = model.toUpperCase();
      rtn = manufacturer.equals("LENOVO") && model.startsWith("IDEATAB");
    }
    return rtn;
  }
}
