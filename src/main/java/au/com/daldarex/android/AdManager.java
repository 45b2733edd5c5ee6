/*
 * Shows banner and interstitial ads for one activity host, driven by the host's lifecycle calls
 * onCreate, onResume, onPause and onDestroy. loadAds creates or tears down each enabled ad kind
 * according to the application's shouldShowAds, and runs again whenever a local "license_change"
 * broadcast arrives, so ads appear or vanish without restarting the activity. Ad unit ids come
 * from the app's manifest meta-data, and interstitial timing is kept in a static field shared by
 * every instance. A change to the real-ads developer preference recreates the activity so that
 * requests are rebuilt.
 */
package au.com.daldarex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import au.com.daldarex.android.util.UiUtils;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager implements SharedPreferences.OnSharedPreferenceChangeListener
        , AdHelper {

    /**
     * Static, so the 90 second spacing in showInterstitialIfDue counts across all activities;
     * updated on every interstitial load and on resume.
     */
    private static long lastInterstitialTime = 0;

    private final ActivityHost host;
    private final boolean bannerEnabled;
    private final boolean interstitialEnabled;
    private InterstitialAd interstitial = null;
    private ViewGroup adContainer = null;
    private ViewGroup.MarginLayoutParams adLayoutParams = null;
    private AdView bannerView = null;

    /**
     * Reapplies window flags first because the host's navigation bar translucency depends on
     * shouldHideAds, then lets the host relayout before loadAds adds or removes ads.
     */
    private BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("license_change")) {
                UiUtils.applyWindowFlags(host);
                host.onContentReady();
                loadAds();
            }
        }
    };

    public AdManager(ActivityHost host, boolean bannerEnabled, boolean interstitialEnabled) {
        this.host = host;
        this.bannerEnabled = bannerEnabled;
        this.interstitialEnabled = interstitialEnabled;
    }

    private BaseApplication getBaseApp() {
        return host.getBaseApplication();
    }

    @Override
    public void onResume() {
        if (bannerView != null) {
            bannerView.resume();
        }
        // Resetting the timestamp on resume when ads may show means an interstitial is never due
        // within 90 seconds of returning to a screen.
        if (interstitialEnabled) {
            if (getBaseApp().canShowAds()) {
                lastInterstitialTime = System.currentTimeMillis();
            }
        }

    }

    @Override
    public void onPause() {
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        PreferenceManager.getDefaultSharedPreferences(host.getActivity2())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Mirrors onCreate, which registers the receiver only when banners are enabled.
        if (bannerEnabled) {
            LocalBroadcastManager.getInstance(host.getActivity2())
                    .unregisterReceiver(licenseReceiver);
        }
    }

    @Override
    public void onCreate() {
        // Ads load before listeners are registered; setAdContainer must be called before this
        // point or the banner goes into the main layout.
        loadAds();
        PreferenceManager.getDefaultSharedPreferences(host.getActivity2())
                .registerOnSharedPreferenceChangeListener(this);
        if (bannerEnabled) {
            LocalBroadcastManager.getInstance(host.getActivity2())
                    .registerReceiver(licenseReceiver, new IntentFilter("license_change"));
        }
    }

    /**
     * Sets where addBannerView and removeBannerView place the banner; with no container both fall
     * back to the LinearLayout with id main.
     */
    @Override
    public void setAdContainer(ViewGroup container, ViewGroup.MarginLayoutParams lp) {
        adContainer = container;
        adLayoutParams = lp;
    }

    private void addBannerView() {
        if (adContainer != null) {
            adContainer.addView(bannerView, adLayoutParams);
        } else {
            // Fallback appends the banner at the end of the main layout at full width and wrapped
            // height.
            LinearLayout parentContainer = ButterKnife.findById(host.getActivity2(),
                    AppResources.Id.main);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parentContainer.addView(bannerView, lp);
        }
    }

    private void removeBannerView() {
        if (adContainer != null) {
            adContainer.removeView(bannerView);
        } else {
            LinearLayout parentContainer = ButterKnife.findById(host.getActivity2(),
                    AppResources.Id.main);
            parentContainer.removeView(bannerView);
        }
    }

    /**
     * Each ad object is built once and kept; when shouldShowAds turns false the interstitial is
     * dropped and the banner is removed and nulled, so a later licence change can build fresh
     * ones. If the interstitial unit id lookup throws, the banner part is skipped for this call
     * and the exception is only logged.
     */
    private void loadAds() {
        try {
            if (interstitialEnabled) {
                if (getBaseApp().shouldShowAds()
                        && interstitial == null) {
                    String unitId = getAdUnitId("interstitial_ad_unit_id");
                    interstitial = new InterstitialAd(host.getActivity2());
                    interstitial.setAdUnitId(unitId);
                    // Loading the next interstitial when one closes keeps one ready for the next
                    // show call.
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            loadInterstitial();
                        }
                    });
                    loadInterstitial();
                }
                if (!getBaseApp().shouldShowAds()) {
                    interstitial = null;
                }
            }
            if (bannerEnabled) {

                if (getBaseApp().shouldShowAds() && bannerView == null) {
                    String unitId = getAdUnitId("ad_unit_id");
                    bannerView = new AdView(host.getActivity2());
                    bannerView.setAdUnitId(unitId);
                    bannerView.setAdSize(AdSize.SMART_BANNER);
                    bannerView.setId(AppResources.Id.ad_view);
                    // The background comes from the card_list_bkgrnd theme attribute; a resourceId
                    // of 0 means it is not a resource reference, and the banner keeps its default
                    // background.
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = host.getActivity2().getTheme();
                    theme.resolveAttribute(AppResources.Attr.card_list_bkgrnd, typedValue, true);
                    int color = typedValue.resourceId;
                    if (color != 0) {
                        bannerView.setBackgroundColor(host.getActivity2().getResources().getColor(color));
                    }

                    addBannerView();

                    AdRequest adRequest = buildAdRequest(getBaseApp());
                    bannerView.loadAd(adRequest);
                }

                if (!getBaseApp().shouldShowAds() && bannerView != null) {
                    removeBannerView();
                    bannerView = null;
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("BaseActivity", "onCreate", e);
        }
    }

    /**
     * Example: with key prefix "x" and "ad_unit_id", this reads meta-data key
     * au.com.daldarex.x.android.ad_unit_id.
     */
    private String getAdUnitId(String adUnitId) throws PackageManager.NameNotFoundException {
        return host.getActivity2().getPackageManager()
                .getApplicationInfo(host.getActivity2().getPackageName(),
                        PackageManager.GET_META_DATA)
                .metaData.getString(
                        "au.com.daldarex." + getBaseApp().getKeyPrefix()
                                + ".android." + adUnitId);
    }

    /**
     * Resets the shared timestamp at load time, so spacing is measured from the last load;
     * interstitial must already be set.
     */
    private void loadInterstitial() {
        lastInterstitialTime = System.currentTimeMillis();
        AdRequest adRequest = buildAdRequest(getBaseApp());
        interstitial.loadAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        // Does nothing while no interstitial is loaded; the call is not queued.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void showInterstitialIfDue() {
        if (interstitial != null && interstitial.isLoaded()) {
            // 90 * 1000 is 90000 ms and the test is strict: loaded at time t, a call at t+60 s
            // shows nothing, a call at t+100 s shows the ad.
            if (System.currentTimeMillis() - lastInterstitialTime > 90 * 1000) {
                interstitial.show();
            }
        }
    }

    @Override
    public boolean shouldHideAds() {
        // True when ads are not allowed or banners are off, so an interstitial-only manager still
        // reports true.
        return !getBaseApp().shouldShowAds() || !bannerEnabled;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("dev.show_real_ads")) {
            host.getActivity2().recreate();
        }
    }

    /**
     * One fixed test device is always added; when real ads are off, the ids from
     * UiUtils.getTestDeviceIds and from the application's getAdditionalSkus are added as test
     * devices too.
     */
    private AdRequest buildAdRequest(BaseApplication<?> baseApp) {
        AdRequest.Builder adRequest =
                new AdRequest.Builder().addTestDevice(
                        "B3EEABB8EE11C2BE770B684D95219ECB");
        if (!baseApp.shouldShowRealAds()) {
            for (String id : UiUtils.getTestDeviceIds()) {
                adRequest.addTestDevice(id);
            }
            for (String id : baseApp.getAdditionalSkus()) {
                adRequest.addTestDevice(id);
            }
        }
        return adRequest.build();
    }
}
