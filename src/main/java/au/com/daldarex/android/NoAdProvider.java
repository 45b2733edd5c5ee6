/*
 * Null-object AdHelper: every lifecycle and display call does nothing. Hosts can therefore call it
 * without first checking whether ads exist.
 */
package au.com.daldarex.android;

import android.view.ViewGroup;

/**
 * The AdHelper of a screen without ads: shows nothing.
 */
public class NoAdProvider implements AdHelper {
    @Override
    public void onCreate() { }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public void onDestroy() { }

    @Override
    public void setAdContainer(ViewGroup container, ViewGroup.MarginLayoutParams lp) { }

    @Override
    public void showInterstitial() { }

    @Override
    public void showInterstitialIfDue() { }

    @Override
    public boolean shouldHideAds() {
        // Always true, so the host never reserves room for a banner.
        return true;
    }
}
