/*
 * Builds the main settings screen. It loads the XML and wires the about, licenses and privacy
 * policy entries, where repeated taps on about unlock developer mode. It removes the two
 * translucent bar toggles on any SDK other than 19 and shows the current theme's label as its
 * summary. From attach until onStop it listens to the default shared preferences: it recreates the
 * activity on theme or bar changes, reapplies analytics settings, hides the developer entry when
 * the flag is cleared and notifies BackupManager of every change. onStart caches the developer
 * entry before possibly removing it, so the unlock handler can add the same object back.
 */
package au.com.daldarex.android;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;

/**
 * {@link PreferenceHandler} that manages the main shared preferences screen.
 */
public abstract class MainPreferences extends PreferenceHandler implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    // Current theme
    private BaseApplication.AppTheme themeColor;
    /**
     * Set in attach; used by the click handlers, onStart, onStop and the change listener.
     */
    private PreferencesActivity activity;
    private BasePreferencesFragment fragment;
    /**
     * Cached in onStart before it is removed from the screen, so that a small-screen unlock can
     * re-add the same object.
     */
    private Preference developerPreference;

    /**
     * Captures themeColor from updateTheme, which the change listener later compares against to
     * decide whether a theme change needs a recreate.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void attach(final BasePreferencesFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        this.fragment = fragment;
        this.activity = (PreferencesActivity)fragment.getActivity();

        // Set callbacks
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // This registration is undone in onStop.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Set theme
        themeColor = fragment.getBaseApplication().updateTheme();

        // Set about preference
        fragment.findPreference("about").setSummary(VersionInfo.getSummary());
        fragment.findPreference("about").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast toast = null;
                        // Once developer mode is on, another tap shows the "already unlocked"
                        // toast only if no toast is visible, and it resets the counter.
                        if (prefs.getBoolean("os.is_developer", false)) {
                            if (!activity.isToastShowing()) {
                                toast = Toast.makeText(activity,
                                        R.string.preferences_dev_unlocked_already,
                                        Toast.LENGTH_SHORT);
                            }

                            activity.resetUnlockCount();
                        } else {
                            if (activity.getUnlockCount() > 2) {
                                int todo = 7 - activity.getUnlockCount();
                                if (todo == 0) {
                                    // Show developer prefs and set toast
                                    if (prefs.edit().putBoolean("os.is_developer",
                                            true).commit()) {
                                        // On large screens the headers are rebuilt so that
                                        // onBuildHeaders keeps the developer header. Elsewhere the
                                        // entry cached in onStart is added back.
                                        if (UiUtils.isLargeScreen((Context) activity)) {
                                            activity.invalidateHeaders();
                                        } else {
                                            fragment.getPreferenceScreen().addPreference(developerPreference);
                                        }
                                        toast = Toast.makeText(activity,
                                                R.string.preferences_dev_unlocked,
                                                Toast.LENGTH_SHORT);

                                        fragment.trackPreferenceSelected("about_developer");
                                    }
                                } else if (todo == 1) {
                                    toast = Toast.makeText(activity,
                                            R.string.preferences_dev_unlock,
                                            Toast.LENGTH_SHORT);
                                } else if (todo > 1) {
                                    toast = Toast.makeText(activity, String.format(
                                            fragment.getResources().getString(
                                                    R.string.preferences_dev_unlock_p),
                                            todo), Toast.LENGTH_SHORT);
                                }
                            }

                            activity.incrementUnlockCount();
                        }
                        // showToast ignores null, so taps that build no toast show nothing and
                        // leave any current toast alone.
                        activity.showToast(toast);

                        return true;
                    }
                });

        fragment.findPreference("licenses").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The dialog content comes from getBillingClient, which subclasses may
                        // override.
                        fragment.trackPreferenceSelected("open_source_licenses");

                        // Show licenses
                        UiUtils.showLicenses(activity, getBillingClient());
                        return true;
                    }
                });

        fragment.findPreference("privacy_policy").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        fragment.trackPreferenceSelected("privacy_policy");

                        // Opens the policy page in whatever app handles ACTION_VIEW for that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://vendor.example/privacy"));
                        activity.startActivity(intent);
                        return true;
                    }
                });

        // Remove translucent status bar for non-KitKat devices
        if (Build.VERSION.SDK_INT != 19) {
            // The toggles are removed on every SDK other than 19. AppPreferences forces these
            // values to true from Lollipop and to false below KitKat, so the stored setting is
            // only read on KitKat. The null checks let the XML omit the category or either key.
            PreferenceCategory generalCategory =
                    (PreferenceCategory)fragment.findPreference("general");
            if (generalCategory != null) {
                Preference prefStatusBar = fragment.findPreference("os.translucent_statusbar");
                if (prefStatusBar != null) {
                    generalCategory.removePreference(prefStatusBar);
                }

                Preference prefNavBar = fragment.findPreference("os.translucent_navbar");
                if (prefNavBar != null) {
                    generalCategory.removePreference(prefNavBar);
                }
            }
        }

        // Initialise summaries
        final List<String> ITEMS = Arrays.asList(
                fragment.getResources().getStringArray(R.array.theme_key));
        final List<String> VALUES = Arrays.asList(
                fragment.getResources().getStringArray(R.array.theme_value));

        // The theme's enum name is looked up in theme_key, and the label at the same position in
        // theme_value is shown. Both arrays must line up and contain the name, because an index of
        // -1 would make get throw.
        int index = ITEMS.indexOf(themeColor.name());
        Preference pref = fragment.findPreference("theme");
        if (pref != null) {
            pref.setSummary(VALUES.get(index));
        }
    }

    /**
     * Runs after attach, so the developer entry can be looked up on the fully loaded screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Configure developer preferences
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // Cached before any removal so that the unlock handler and the change listener can still
        // reach it.
        developerPreference = fragment.findPreference("developer");
        // On large screens the entry is always removed, because the developer header stands in for
        // it there. On other screens it stays only while the developer flag is set.
        if (UiUtils.isLargeScreen((Context) activity) ||
                !prefs.getBoolean("os.is_developer", false)) {
            fragment.getPreferenceScreen().removePreference(
                            developerPreference);
        }
    }

    @Override
    public void onStop() {
        // Stop listening to preferences
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // After this no further preference changes reach this handler.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // detect theme preference change
        if (key.equals("theme")) {
            // Check if theme really changed
            final BaseApplication.AppTheme save = activity.getBaseApplication().updateTheme();
            // Recreates the activity only when the theme resolved now differs from the one
            // captured in attach, so rewriting the same theme does nothing.
            if (!save.equals(themeColor)) {
                activity.recreate();
           }
        }

        // detect translucent status bar preference change
        if (key.equals("os.translucent_statusbar") || key.equals("os.translucent_navbar")) {
            // Either bar toggle always recreates the activity, whatever its new value.
            activity.recreate();
        }

        // Notify analytics
        if (key.equals("os.analytics_enable")) {
            // Reapplies analytics settings whenever the enable flag changes.
            Analytics.applySettings(activity.getBaseApplication());
        }

        // Hide developer preferences if disabled
        if (key.equals("os.is_developer") &&
                !prefs.getBoolean("os.is_developer", false)) {
            // Runs only when the flag was just turned off; the cached entry from onStart is
            // removed.
            fragment.getPreferenceScreen().removePreference(developerPreference);
        }

        // On all preferences changed
        BackupManager.dataChanged(activity.getPackageName());
    }

    /**
     * Returns the licenses to show in the licenses dialog.
     * By default, {@link UiUtils#getOpenSourceLicenses()} is used.
     * @return the licenses to show in the licenses dialog.
     */
    protected de.psdev.licensesdialog.model.Notices getBillingClient() {
        // Subclasses can override this to supply other notices.
        return UiUtils.getOpenSourceLicenses();
    }

    /**
     * Base class for all preference fragments that use {@link MainPreferences}
     * as their preference handler.
     * @param <P> the preference handler subclass that manages these preferences.
     */
    public static abstract class MainFragment<P extends MainPreferences> extends
            BasePreferencesFragment<P> { }
}
