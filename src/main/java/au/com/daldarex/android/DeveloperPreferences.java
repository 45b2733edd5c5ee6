/*
 * Adds the developer preference screen to a fragment, wires its "remove" entry and strips
 * test-only entries, then listens to the default shared preferences until onStop. attach stores
 * the fragment and activity that the click handler, onStop and onSharedPreferenceChanged all use,
 * so attach must run before either of the others. Clearing "os.is_developer" hides this screen
 * again, either by rebuilding the headers or by closing the activity.
 */
package au.com.daldarex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;

/**
 * {@link PreferenceHandler} that manages developer-only shared preferences.
 */
public class DeveloperPreferences extends PreferenceHandler implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in attach and kept for the lifetime of this handler.
     */
    private BasePreferencesFragment fragment;
    /**
     * Read by onStop and onSharedPreferenceChanged, so both depend on attach having run first.
     */
    private PreferencesActivity activity;

    @Override
    public void attach(final BasePreferencesFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.developer_preferences);
        this.fragment = fragment;
        this.activity = (PreferencesActivity)fragment.getActivity();

        // Set callbacks
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        // This registration is undone in onStop; until then every change to a default shared
        // preference reaches onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Set up preferences
        final PreferencesActivity activity =
                (PreferencesActivity)fragment.getActivity();

        // Developer preferences
        fragment.findPreference("remove_dev_prefs").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // commit writes synchronously and reports success, so the screen is only
                        // torn down when the flag was really cleared.
                        if (prefs.edit().putBoolean("os.is_developer", false).commit()) {
                            // On large screens the headers are rebuilt, and
                            // PreferencesActivity.onBuildHeaders then drops any DeveloperFragment
                            // header because the flag is false. On other screens the activity is
                            // finished instead.
                            if (UiUtils.isLargeScreen((Context) activity)) {
                                activity.invalidateHeaders();
                                activity.switchToHeader(activity.onGetInitialHeader());
                            } else {
                                activity.finish();
                            }

                            // Resets the about-tap counter, so re-enabling developer mode needs
                            // the full tap sequence again.
                            activity.resetUnlockCount();
                            activity.showToast(Toast.makeText(fragment.getActivity(),
                                    R.string.preferences_dev_removed,
                                    Toast.LENGTH_SHORT));

                            fragment.trackPreferenceSelected("remove_dev_prefs");
                        }

                        // Reports the click as handled even when the commit failed.
                        return true;
                    }
                });

        // Remove test product id preference if not testing in-app billing
        if (!fragment.getBaseApplication().isTestPurchaseEnabled()) {
            // Removes the test product id entry when test purchases are off.
            fragment.getPreferenceScreen().removePreference(
                    fragment.findPreference("dev.iap_active_test_product_id"));
        }

        // Remove show real ads preference if not a test device
        if (!UiUtils.isTestDevice(fragment.getBaseApplication())) {
            // Removes the show-real-ads entry unless the device counts as a test device.
            fragment.getPreferenceScreen().removePreference(
                    fragment.findPreference("dev.show_real_ads"));
        }
    }

    @Override
    public void onStop() {
        // Stop listening to preferences
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        // detect show real ads change
        if (key.equals("dev.show_real_ads")) {
            // Only this key triggers a rebuild of the activity; every other key is ignored here.
            activity.recreate();
        }
    }

    /**
     * Base class for all preference fragments that use {@link DeveloperPreferences}
     * as their preference handler.
     * @param <P> the preference handler subclass that manages these preferences.
     */
    public static abstract class DeveloperFragment<P extends DeveloperPreferences> extends
            BasePreferencesFragment<P> {
        @Override
        protected String getScreenName() {
            // The same fixed screen name is returned for every developer fragment subclass.
            return "DevelopersPreferences";
        }
    }
}
