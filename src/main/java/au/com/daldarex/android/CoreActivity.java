/*
 * Main activity base that turns on banner and interstitial ads, runs the tutorial launcher after
 * setup and puts billing items in the options menu.
 */
package au.com.daldarex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class CoreActivity extends BaseActivity {

    private final TutorialLauncher plugin = new TutorialLauncher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after BaseActivity.onCreate, so theme, views, billing and ads are already set up.
        plugin.runTutorial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean hasBannerAds() {
        return true;
    }

    @Override
    protected boolean hasInterstitialAds() {
        return true;
    }

    protected abstract void initLayout();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds only the billing items; the helper's preferences menu is not inflated here.
        getBillingHandler().addMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Billing items are handled first; otherwise BaseActivity handles home and feedback.
        return getBillingHandler().onMenuItemSelected(item)
                || super.onOptionsItemSelected(item);
    }
}
