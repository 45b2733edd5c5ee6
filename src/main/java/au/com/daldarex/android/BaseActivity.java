/*
 * Base AppCompat activity that wires an ActivityHelper, a LicenseMenuHandler and an AdHelper
 * together and forwards lifecycle, menu and activity-result calls to them. onCreate applies the
 * theme before the framework's onCreate, then sets up views, registers billing and starts ads;
 * onDestroy releases ads and billing before the framework's onDestroy.
 */
package au.com.daldarex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;

import au.com.daldarex.android.util.UiUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityHost {

    static {
        // Runs once when the class loads, so vector drawables from resources work in every
        // subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final ActivityHelper helper = new ActivityHelper(this);
    private final LicenseMenuHandler billing = new LicenseMenuHandler(this);
    /**
     * Built in a field initializer, so hasBannerAds and hasInterstitialAds run before any subclass
     * fields are initialised; implementations must not depend on instance state.
     */
    private final AdHelper adProvider = AdProviderFactory.createAdProvider(this
            , hasBannerAds(), hasInterstitialAds());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        helper.applyTheme();
        super.onCreate(savedInstanceState);
        helper.setupView();
        billing.register();
        adProvider.onCreate();
    }

    protected abstract boolean hasBannerAds();
    protected abstract boolean hasInterstitialAds();

    public ActivityHelper getActivityHelper() {
        return helper;
    }

    public LicenseMenuHandler getBillingHandler() {
        return billing;
    }

    protected AdHelper getAdProvider() {
        return adProvider;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adProvider.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adProvider.onPause();
    }

    @Override
    protected void onDestroy() {
        adProvider.onDestroy();
        billing.unregister();
        super.onDestroy();
    }

    @Override
    public void close() {
        helper.finish2();
    }

    @Override
    public void setupStatusBar() {
        UiUtils.setStatusBarTint(this, false);
    }

    @Override
    public void enableHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onContentReady() {}

    @Override
    public int getThemeResource(BaseApplication.AppTheme theme) {
        return getBaseApplication().getThemeResId(theme);
    }

    @Override
    public boolean isNavigationBarTranslucent() {
        // Returns false while ads are shown; when ads are hidden it falls back to the helper's
        // navigation-at-bottom check, e.g. a licensed user on API 21+ with a bottom navigation bar
        // gets true.
        return !adProvider.shouldHideAds() ? false : helper.isLicensed();
    }

    @Override
    public boolean isStatusBarTranslucent() {
        return helper.isTabletLayout();
    }

    @Override
    public int getNavigationBarHeight() {
        return UiUtils.getSystemNavigationBarHeight(this);
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return helper.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        helper.prepareMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.onMenuItemSelected(item);
    }

    /**
     * The billing handler sees results first, and the framework only gets the result when billing
     * did not handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LicenseMenuHandler.onActivityResult(
                getBaseApplication(),
                requestCode,
                resultCode,
                data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
