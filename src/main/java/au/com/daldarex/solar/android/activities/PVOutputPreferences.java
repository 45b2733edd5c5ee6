/*
 * Sets up and maintains the PVOutput section of a preference screen. attach loads the preference
 * XML into the given fragment and listens for changes to the default SharedPreferences. It adjusts
 * the uploads entry from the Bluetooth feature check and cancelIapCheck, wires two click entries
 * to background tasks, and draws the initial summaries. Any later preference change records a
 * backup change, and changes to the account, system or donation keys redraw the summaries. attach
 * must run first, because every other method uses the fragment and activity it stores; onStop
 * removes the listener.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;

import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DonationRetrieveTask;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.SystemNameTask;
import au.com.daldarex.solar.android.util.PvoOutputApi;

public class PVOutputPreferences extends PreferenceHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in attach; every later callback reads these two fields, so none may run before attach.
     */
    private BasePreferencesFragment fragment;
    private Activity activity;

    @Override
    public void attach(BasePreferencesFragment fragment) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        OSApplication app = (OSApplication) activity.getApplicationContext();

        fragment.addPreferencesFromResource(R.xml.pvoutput_preferences);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The listener stays registered until onStop, so changes made on other screens also reach
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // With no Bluetooth feature the uploads entry is removed from the screen. With the feature
        // it stays, and it is either retitled or disabled depending on cancelIapCheck.
        if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            if (app.cancelIapCheck()) {
                fragment.findPreference("pvoutput.uploads").setTitle(R.string.pvo_preferences_pvoutput_uploads_pro);
            } else {
                fragment.findPreference("pvoutput.uploads").setEnabled(false);
            }
        } else {
            fragment.getPreferenceScreen().removePreference(fragment.findPreference("pvoutput.uploads"));
        }

        // Both click handlers log the selection first, then start a task bound to the activity,
        // and return true to mark the click as handled.
        fragment.findPreference("pvoutput.check_donation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fragment.trackPreferenceSelected("pvoutput.check_donation");
                new DonationRetrieveTask(activity).execute();
                return true;
            }
        });
        fragment.findPreference("pvoutput.join_team").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                fragment.trackPreferenceSelected("pvoutput.join_team");
                new SystemNameTask(activity).execute();
                return true;
            }
        });

        // Draws the initial enabled state and summaries from the values already stored.
        updateSummaries(prefs);
    }

    @Override
    public void onStop() {
        // Uses the activity saved in attach, so onStop must follow attach.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A new system id or key makes any stored donation result stale, so both donation keys are
        // cleared. The removal is itself a change to the donation keys, which the next check
        // handles.
        if (key.equals("pvoutput.system_id") || key.equals("pvoutput.system_key")) {
            sharedPreferences.edit()
                    .remove("pvoutput.donation_mode")
                    .remove("pvoutput.donation_mode_timestamp")
                    .apply();
        }
        if (key.equals("pvoutput.have_account") ||
                key.equals("pvoutput.system_id") ||
                key.equals("pvoutput.system_key") ||
                key.equals("pvoutput.donation_mode") ||
                key.equals("pvoutput.donation_mode_timestamp")) {
            updateSummaries(sharedPreferences);
        }
        // Runs for every key, including keys that do not change the summaries.
        BackupManager.dataChanged(activity.getPackageName());
    }

    /**
     * Sets the link target, the enabled flags and the summaries from have_account and from whether
     * both system id and key are non-blank. For example, with have_account true, id "123" and key
     * "  ", the id and key entries are enabled but the donation and team entries are disabled.
     */
    private void updateSummaries(SharedPreferences prefs) {
        OSApplication app = (OSApplication) activity.getApplicationContext();
        String action = Intent.ACTION_VIEW;
        int title;
        String data;

        Intent intent = new Intent(action);
        // have_account defaults to false, so a fresh install takes the register branch.
        if (prefs.getBoolean("pvoutput.have_account", false)) {
            data = new StringBuilder()
                    .append("http://")
                    .append(PvoOutputApi.getPvoHost(app))
                    .append("/")
                    .append("account.jsp")
                    .toString();
            intent.setData(Uri.parse(data));
            fragment.findPreference("pvoutput.system_key").setEnabled(true);
            fragment.findPreference("pvoutput.system_id").setEnabled(true);

            String systemKey = prefs.getString("pvoutput.system_key", "");
            String systemId = prefs.getString("pvoutput.system_id", "");
            fragment.findPreference("pvoutput.system_key").setSummary(systemKey);
            fragment.findPreference("pvoutput.system_id").setSummary(systemId);

            // trim makes whitespace-only values count as empty, so both fields need real text to
            // enable the dependent entries.
            if (!systemKey.trim().equals("") && !systemId.trim().equals("")) {
                // allow_wifi_sleep is enabled only when both the Bluetooth feature and
                // cancelIapCheck hold. Otherwise this branch leaves it unchanged.
                if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
                        app.cancelIapCheck()) {
                    fragment.findPreference("pvoutput.allow_wifi_sleep").setEnabled(true);
                }
                fragment.findPreference("pvoutput.check_donation").setEnabled(true);
                // A donation result is shown only when the flag is present and a timestamp string
                // is stored; any other case shows the unknown text.
                if (prefs.contains("pvoutput.donation_mode") &&
                        prefs.getString("pvoutput.donation_mode_timestamp", null) != null) {
                    boolean enabled = prefs.getBoolean("pvoutput.donation_mode", false);
                    // The active or not-active string is used as a format template and filled with
                    // the stored timestamp.
                    int template = (enabled) ? R.string.active : R.string.not_active;
                    String summary = String.format(fragment.getResources().getString(template),
                            prefs.getString("pvoutput.donation_mode_timestamp", ""));

                    fragment.findPreference("pvoutput.check_donation").setSummary(summary);
                } else {
                    fragment.findPreference("pvoutput.check_donation").setSummary(R.string.unknown);
                }
                fragment.findPreference("pvoutput.join_team").setEnabled(true);
            } else {
                if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                    fragment.findPreference("pvoutput.allow_wifi_sleep").setEnabled(false);
                }
                fragment.findPreference("pvoutput.check_donation").setEnabled(false);
                fragment.findPreference("pvoutput.check_donation").setSummary("");
                fragment.findPreference("pvoutput.join_team").setEnabled(false);
            }
            title = R.string.pvoutput_account;
        } else {
            // Without an account the link opens the register page, and every account-dependent
            // entry is disabled and its summary cleared.
            data = new StringBuilder()
                    .append("http://")
                    .append(PvoOutputApi.getPvoHost(app))
                    .append("/")
                    .append("register.jsp")
                    .toString();
            intent.setData(Uri.parse(data));
            fragment.findPreference("pvoutput.system_key").setEnabled(false);
            fragment.findPreference("pvoutput.system_id").setEnabled(false);
            if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                fragment.findPreference("pvoutput.allow_wifi_sleep").setEnabled(false);
            }
            fragment.findPreference("pvoutput.check_donation").setSummary("");
            fragment.findPreference("pvoutput.check_donation").setEnabled(false);
            fragment.findPreference("pvoutput.join_team").setEnabled(false);
            fragment.findPreference("pvoutput.system_id").setSummary("");
            fragment.findPreference("pvoutput.system_key").setSummary("");
            title = R.string.pvoutput_register;
        }

        // The same entry serves both cases; only its intent and title change with have_account.
        fragment.findPreference("pvoutput.www_link").setIntent(intent);
        fragment.findPreference("pvoutput.www_link").setSummary(title);
    }

    /**
     * Preference fragment whose presenter is a PVOutputPreferences. newPreferences is a separate
     * protected hook, so a subclass can supply a different instance. The screen name is a fixed
     * string.
     */
    public static class PVOutputPreferencesFragment extends BasePreferencesFragment {
        @Override
        protected PreferenceHandler createPresenter() {
            return newPreferences();
        }

        protected PVOutputPreferences newPreferences() {
            return new PVOutputPreferences();
        }

        @Override
        protected String getScreenName() {
            return "PVOutputPreferences";
        }
    }
}
