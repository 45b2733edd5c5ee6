/*
 * The host forwards its activity lifecycle to this contract, so one implementation can load, pause
 * and tear down ads while another does nothing at all.
 */
package au.com.daldarex.android;

import android.view.ViewGroup;

/**
 * The ads of one host activity: AdManager when ads are wanted and the library is there,
 * NoAdProvider otherwise. The lifecycle calls follow the activity's.
 */
public interface AdHelper {
    /**
     * Loads the ads and starts listening for licence and preference changes.
     */
    void onCreate();

    void onResume();

    void onPause();

    /**
     * Destroys the ads and stops listening.
     */
    void onDestroy();

    /**
     * Sets where the banner goes; without one it goes into the view with id main.
     * @param container the banner's parent.
     * @param lp the banner's layout parameters in it.
     */
    void setAdContainer(ViewGroup container, ViewGroup.MarginLayoutParams lp);

    /**
     * Unlike showInterstitialIfDue, this shows an interstitial without checking when the last one
     * appeared.
     */
    void showInterstitial();

    /**
     * Shows an interstitial only when the last one is long enough ago.
     */
    void showInterstitialIfDue();

    /**
     * Returns true when this screen shows no banner.
     * @return true when no banner is shown.
     */
    boolean shouldHideAds();
}
