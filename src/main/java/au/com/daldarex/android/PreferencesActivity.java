package au.com.daldarex.android;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import au.com.daldarex.solar.R;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for the main preferences activity.
 * To use this activity, create a new subclass and override
 * its abstract methods. Make sure to also register the activity in
 * AndroidManifest.xml.
 */
@TargetApi(11)
public abstract class PreferencesActivity<P extends AllPreferences.AllPreferencesFragment> extends
        BasePreferencesActivity<P> {
    /**
     * Kept so the next showToast call can cancel it before showing another.
     */
    private Toast toast = null;
    /**
     * Held only in memory, so a new activity instance starts again from zero clicks.
     */
    private int unlockCount = 0;

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        super.onBuildHeaders(target);

        loadHeadersFromResource(R.xml.pref_headers, target);

        // Remove developer headers if not a developer
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // An explicit iterator lets headers be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<PreferenceActivity.Header> iter = target.iterator();
        while (iter.hasNext()) {
            PreferenceActivity.Header header = iter.next();
            // Headers whose fragment class cannot be loaded are kept.
            try {
                // Check for the developer header
                Class<?> headerClass = Class.forName(header.fragment);

                if (!prefs.getBoolean("os.is_developer", false) &&
                        DeveloperPreferences.DeveloperFragment.class.isAssignableFrom(
                                headerClass)) {
                    iter.remove();
                }
            } catch (ClassNotFoundException ignored) { }
        }
    }

    @Override
    public void showBreadCrumbs(CharSequence title, CharSequence short_title) {
        super.showBreadCrumbs(title, short_title);

        updateBreadCrumbColor();
    }

    private void updateBreadCrumbColor() {
        View view = findViewById(android.R.id.title);

        // Check if view exists
        if (view != null) {
            TypedValue val = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccent, val, true);

            try {
                // Sets a private TextView field by reflection. Any failure is ignored and the
                // title keeps its default color.
                Field field = view.getClass().getDeclaredField("mTextColor");
                field.setAccessible(true);
                field.setInt(view, ContextCompat.getColor(this, val.resourceId));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Shows a toast, hiding the previous toast.
     * This method should be called instead of using {@link Toast#show()}.
     * @param toast the toast to display.
     */
    public void showToast(Toast toast) {
        if (toast != null) {
            // Cancel current toast first
            if (this.toast != null) {
                this.toast.cancel();
            }

            this.toast = toast;
            this.toast.show();
        }
    }

    /**
     * Reset the unlock count.
     */
    public void resetUnlockCount() {
        unlockCount = 0;
    }

    /**
     * Determines whether any toasts are being shown.
     * @return true if a toast is being shown.
     */
    public boolean isToastShowing() {
        // A toast with no view counts as not showing.
        return toast != null && toast.getView() != null && toast.getView().isShown();
    }

    /**
     * Get the number of times the about preference has been clicked.
     * @return the number of times the about preference has been clicked.
     */
    public int getUnlockCount() {
        return unlockCount;
    }

    /**
     * Increment the number of times the about preference has been clicked.
     */
    public void incrementUnlockCount() {
        unlockCount++;
    }
}
