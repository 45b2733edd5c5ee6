package au.com.daldarex.android;

public class AdProviderFactory {

    /**
     * Returns NoAdProvider when both flags are false or when the AdView class cannot be loaded.
     */
    static AdHelper createAdProvider(ActivityHost host
            , boolean bannerAds, boolean interstitialAds) {
        AdHelper ads;

        if (bannerAds || interstitialAds) {
            // Fall back to no ads when the Play Services ads library is not on the classpath
            try {
                Class.forName("com.google.android.gms.ads.AdView");
                ads = new AdManager(host, bannerAds, interstitialAds);
            } catch (ClassNotFoundException e) {
                ads = new NoAdProvider();
            }
        } else {
            ads = new NoAdProvider();
        }

        return ads;
    }
}
