/*
 * Builds the general settings screen and keeps its summaries and enabled states in step with the
 * stored shared preferences. OSPreferencesFragment supplies an OSPreferences presenter. attach
 * then inflates the preference XML and prunes entries by screen size, Bluetooth support and
 * licensing state. It also registers both a shared-preference listener and a local broadcast
 * receiver, and onStop unregisters the two again. The change listener, the receiver and the
 * summary helpers all read the activity and fragment fields that attach fills in, so attach has to
 * run before any of them.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.util.AppUtils;

import java.util.Arrays;
import java.util.List;

public class OSPreferences extends PreferenceHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Supplies an OSPreferences through createPresenter; createPreferences is a separate protected
     * hook, so a subclass can return its own OSPreferences.
     */
    public static class OSPreferencesFragment extends BasePreferencesFragment {
        @Override
        protected PreferenceHandler createPresenter() {
            return createPreferences();
        }

        protected OSPreferences createPreferences() {
            return new OSPreferences();
        }

        @Override
        protected String getScreenName() {
            return "OSPreferences";
        }

    }


    /**
     * Both fields are set in attach; the listener, the receiver, onStop and the helpers below all
     * rely on them being non-null.
     */
    private Activity activity;
    private BasePreferencesFragment fragment;
    /**
     * Registered at the end of attach for the "license_change" action and unregistered in onStop.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                "license_change")) {
                OSPreferencesActivity a = getOsActivity();
                // The padding is applied only when both the host activity and the fragment's list
                // view exist, so a broadcast that arrives while the list is absent does nothing.
                ListView lv = fragment.getListView();
                if (a != null && lv != null) {
                    UiUtils.applyInsetPadding(
                        a, 0, new View[]{});
                }
            }
        }
    };


    @Override
    public void attach(final BasePreferencesFragment preferenceFragment) {
        // Inflating the XML must come first, because every findPreference call below looks up keys
        // that it defines.
        preferenceFragment.addPreferencesFromResource(R.xml.general_preferences);
        fragment = preferenceFragment;
        activity = preferenceFragment.getActivity();
        OSApplication app = ((OSApplication) activity.getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The listener stays registered until onStop removes it.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // On a large screen the systems and PVOutput entries are removed. On a smaller one their
        // sub-screen entries get intents that relaunch OSPreferencesActivity showing the named
        // fragment, which that activity's isValidFragment accepts.
        if (UiUtils.isLargeScreen(activity)) {
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("systems"));
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("pvoutput"));
        } else {
            Intent intent = new Intent(app, OSPreferencesActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PVOutputPreferences.PVOutputPreferencesFragment.class.getName());
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.preferences_pvoutput_prefs);
            preferenceFragment.findPreference("pvoutput.preferences").setIntent(intent);
            Intent intent2 = new Intent(app, OSPreferencesActivity.class);
            intent2.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SystemsFragment.class.getName());
            intent2.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.preferences_system_prefs);
            preferenceFragment.findPreference("system.preferences").setIntent(intent2);
        }
        // Devices with Bluetooth keep the live connection settings: the refresh summary shows the
        // stored value (default "5") and fallback connect is enabled to match secure connect.
        // Devices without Bluetooth lose all four of these entries.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            preferenceFragment.findPreference("os.live_refresh_time").setSummary(
                prefs.getString("os.live_refresh_time", "5"));
            updateFallbackConnect(prefs);
        } else {
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os.live_refresh_time"));
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os.fallback_connect"));
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os.secure_connect"));
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os.events_card"));
        }
        updateTempUnitsSummary(prefs);
        // When licensed, the unlock entries are removed, and on a large screen the os_general
        // group is removed too.
        if (app.isLicensed()) {
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference(""));
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("unlock"));
            if (UiUtils.isLargeScreen(activity)) {
                preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os_general"));
            }
        } else if (!app.usesLicensing() && app.usesBilling()) {
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference(""));
            if (app.usesAds()) {
                preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("unlock"));
            } else {
                preferenceFragment.findPreference("pro.unlock_features").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Each handler records the selection before acting and returns true to
                        // mark the click as handled.
                        preferenceFragment.trackPreferenceSelected("pro.unlock_features");
                        UnlockFeatures.showUnlockDialog(getOsActivity());
                        return true;
                    }
                });
                preferenceFragment.findPreference("pro.market_link2").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        preferenceFragment.trackPreferenceSelected("pro.market_link");
                        AppUtils.openAppListingFromFragment(preferenceFragment);
                        return true;
                    }
                });
            }
        } else {
            // In every other case the unlock group is removed and the market link opens the app
            // listing; as in the licensed case, os_general is dropped on large screens.
            preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("unlock"));
            preferenceFragment.findPreference("pro.market_link").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    preferenceFragment.trackPreferenceSelected("pro.market_link");
                    AppUtils.openAppListingFromFragment(preferenceFragment);
                    return true;
                }
            });
            if (UiUtils.isLargeScreen(activity)) {
                preferenceFragment.getPreferenceScreen().removePreference(preferenceFragment.findPreference("os_general"));
            }
        }
        // Registered last, after the screen has been pruned.
        LocalBroadcastManager.getInstance(activity).registerReceiver(
            localReceiver, new IntentFilter("license_change"));
    }

    /**
     * The cast assumes the hosting activity is an OSPreferencesActivity; any other host would
     * throw ClassCastException here.
     */
    private OSPreferencesActivity getOsActivity() {
        return (OSPreferencesActivity) activity;
    }

    @Override
    public void onStop() {
        // Undoes both registrations made in attach; activity must already have been set by it.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(localReceiver);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key is checked separately, and only these three keys update the screen. The refresh
        // time copies the raw stored string into the summary.
        if (key.equals("os.live_refresh_time")) {
            fragment.findPreference("os.live_refresh_time").setSummary(
                sharedPreferences.getString("os.live_refresh_time", ""));
        }
        if (key.equals("os.temp_units")) {
            updateTempUnitsSummary(sharedPreferences);
        }
        if (key.equals("os.secure_connect")) {
            updateFallbackConnect(sharedPreferences);
        }
    }

    private void updateTempUnitsSummary(SharedPreferences prefs) {
        // Maps the stored unit key to its display label through two parallel string arrays: the
        // key's position in temp_units_key picks the entry at the same position in
        // temp_units_value. For example, a key at index 1 shows the label at index 1. The stored
        // value (default CELSIUS) must appear in the key array, since indexOf otherwise gives -1
        // and get(-1) throws.
        List<String> keys = Arrays.asList(activity.getResources().getStringArray(R.array.temp_units_key));
        List<String> vals = Arrays.asList(activity.getResources().getStringArray(R.array.temp_units_value));
        int index = keys.indexOf(prefs.getString("os.temp_units", "CELSIUS"));
        fragment.findPreference("os.temp_units").setSummary(vals.get(index));
    }

    private void updateFallbackConnect(SharedPreferences prefs) {
        // Fallback connect is disabled whenever secure connect is on. With no stored value, secure
        // connect counts as off and fallback stays enabled.
        fragment.findPreference("os.fallback_connect")
            .setEnabled(!prefs.getBoolean("os.secure_connect", false));
    }

}
