/*
 * Base fragment that binds views with ButterKnife and reports its screen to analytics on each
 * resume until marked tracked. bindViews must run before onDestroyView, which unbinds the stored
 * Unbinder.
 */
package au.com.daldarex.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import au.com.daldarex.android.util.Analytics;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseFragment extends Fragment {
    private Unbinder unbinder;
    private volatile boolean tracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void bindViews(View view) {
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracked name joins screen name and subtitle with a colon, e.g. "Settings" and
        // "Sound" give "Settings:Sound"; a null subtitle leaves the bare name.
        if (!isTracked()) {
            String trackingName = getScreenName();
            String screenSubtitle = getScreenSubtitle();
            if (screenSubtitle != null) {
                trackingName += ":" + screenSubtitle;
            }
            Analytics.trackScreen(trackingName);
            Log.d("Tracker", trackingName);
        }
    }

    void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    protected boolean isTracked() {
        return tracked;
    }

    public abstract String getScreenName();
    public abstract String getScreenSubtitle();
}
