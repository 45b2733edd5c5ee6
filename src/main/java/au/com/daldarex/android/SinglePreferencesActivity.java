package au.com.daldarex.android;

import android.os.Bundle;
import android.view.Menu;

import au.com.daldarex.solar.R;

/**
 * Base class for a single preferences activity.
 *
 * @param <P> the type of preference fragment.
 */
public abstract class SinglePreferencesActivity<P extends BasePreferencesFragment>
        extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a restore the FragmentManager brings back the fragment, so adding it again would show
        // two copies.
        if (savedInstanceState == null) {
            // Display the fragment as the main content.
            getFragmentManager().beginTransaction().add(R.id.container,
                    createFragment()).commit();
        }
    }

    @Override
    protected boolean hasBannerAds() {
        // This screen shows banner ads but no interstitials.
        return true;
    }

    @Override
    protected boolean hasInterstitialAds() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.legacy_preferences_activity;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.prefs_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Creates the preference fragment to display as the main content.
     * @return the preference fragment to display as the main content.
     */
    protected abstract P createFragment();
}
