/*
 * Manages the license-related options menu items and keeps a billing processor and a local
 * "license_change" receiver alive between register and unregister. addMenuItems adds items with
 * ids 1001 to 1003 depending on the application's licensing, ads and billing flags.
 * onMenuItemSelected maps those same ids to actions. When a license change is broadcast, the
 * options menu is invalidated and a "refresh_fragment_padding" broadcast is sent.
 */
package au.com.daldarex.android;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import au.com.daldarex.solar.R;

/**
 * Handler for license menu items.
 */
public class LicenseMenuHandler {
    /**
     * Every call asks the host for its activity and application, so nothing else is cached here.
     */
    private final ActivityHost host;
    private BaseApplication getBaseApp() {
        return host.getBaseApplication();
    }

    /**
     * Create a new license menu handler.
     * @param host the activity host.
     */
    public LicenseMenuHandler(ActivityHost host) {
        this.host = host;
    }

    /**
     * Register the license menu handler, such that the handler
     * can listen for events.
     */
    public void register() {
        // Start and manage service
        getBaseApp().acquireBillingProcessor();

        // Add receiver
        LocalBroadcastManager.getInstance(
                host.getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("license_change"));
    }

    /**
     * Unregister the license menu handler, such that the handler
     * stops listening for events.
     */
    public void unregister() {
        // Release service
        getBaseApp().releaseBillingProcessor();

        // Remove receiver
        LocalBroadcastManager.getInstance(
                host.getActivity()).unregisterReceiver(refreshReceiver);
    }

    /**
     * Registered only between register and unregister. As a field initialiser it already exists by
     * the time register runs.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only acts on the "license_change" action, which is also the action the filter in
            // register uses.
            if (intent.getAction().equals("license_change")) {
                // Invalidating forces the options menu to be rebuilt, so the items reflect the new
                // license state.
                host.getActivity().invalidateOptionsMenu();

                // Notify fragment padding
                LocalBroadcastManager.getInstance(
                        host.getActivity()).sendBroadcast(new Intent(
                        "refresh_fragment_padding"));
            }
        }
    };

    /**
     * The ids 1001, 1002 and 1003 must match those tested in onMenuItemSelected. All three items
     * use order 1000 and never appear as actions. For example, an application with neither
     * licensing nor ads gets item 1001, titled "unlock features" when billing is used and "remove
     * ads" otherwise.
     */
    void addMenuItems(final Menu menu) {
        if (!getBaseApp().usesLicensing() && !getBaseApp().usesAds()) {
            MenuItem miLicense = menu.add(0, 1001, 1000,
                    host.getActivity().getString(getBaseApp().usesBilling() ? R.string.unlock_features_menu_str : R.string.remove_ads_menu_str));
            miLicense.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // The consume item appears only when test purchases are enabled and ads are not being
        // shown.
        if (getBaseApp().isTestPurchaseEnabled() && !getBaseApp().shouldShowAds()) {
            MenuItem miTestLicense = menu.add(0, 1003, 1000,
                    "Consume Purchase");
            miTestLicense.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // The recheck item appears only for licensing applications that are not yet licensed.
        if (getBaseApp().usesLicensing() && !getBaseApp().isLicensed()) {
            MenuItem miRecheck = menu.add(0, 1002, 1000,
                    host.getActivity().getString(R.string.recheck_license_str));
            miRecheck.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Returns true when the application consumed the result. BasePreferencesActivity passes the
     * result to super only when this returns false.
     */
    public static boolean onActivityResult(BaseApplication app, int requestCode, int resultCode, Intent data) {
        return app.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true for the three known ids and false for any other id, so the caller can keep
     * handling it. An ActivityNotFoundException from any branch is logged and shown as a long
     * toast, and then false is returned.
     */
    boolean onMenuItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == 1001) {
                ActivityHelper.trackOption(host, "remove_ads");

                // Without billing, opens the store page of the pro package: a key prefix "x" gives
                // "au.com.daldarex.x.pro".
                if (getBaseApp().usesBilling()) {
                    // With billing, only a CoreActivity host reacts, by calling initLayout; for
                    // any other host the item still counts as handled.
                    if (host instanceof CoreActivity) {
                        ((CoreActivity) host).initLayout();
                    }
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // The market scheme needs an installed app that can handle it; if none can,
                    // startActivity throws the exception caught below.
                    viewIntent.setData(Uri.parse("market://details?id=au.com.daldarex." + getBaseApp().getKeyPrefix() + ".pro"));
                    host.getActivity().startActivity(viewIntent);
                }

                return true;
            } else if (item.getItemId() == 1002) {
                ActivityHelper.trackOption(host, "recheck_license");
                getBaseApp().checkLicense();
                return true;
            } else if (item.getItemId() == 1003) {
                // A null product id means nothing is consumed, but the item is still reported as
                // handled.
                String productId = getBaseApp().resolveProductId(null);
                if (productId != null) {
                    getBaseApp().consumePurchase(host.getActivity(), productId);
                }
                return true;
            }
        } catch (ActivityNotFoundException ex) {
            // The log tag is the same whichever host is in use.
            Log.e("BaseSingleActivity", "onOptionsItemSelected", ex);
            Toast.makeText(host.getActivity(), ex.getClass().getName() + " " + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        return false;
    }
}
