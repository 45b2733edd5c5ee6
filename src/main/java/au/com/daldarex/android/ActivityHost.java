/*
 * Lets the shared helpers reach an activity, its application, its layout, its theme and its window
 * state without depending on one activity class. An implementer supplies getActivity once, and the
 * two default accessors derive from it. The setup callbacks come in a fixed order: setupStatusBar
 * after the content view is set, and enableHomeAsUp after the toolbar is set. The window queries
 * let the helpers size padding for translucent bars and full-screen mode.
 */
package au.com.daldarex.android;

import android.app.Activity;
import android.content.Context;

/**
 * The activity that hosts the shared helpers (ActivityHelper, LicenseMenuHandler, the ad
 * providers and the UiUtils window helpers): a BaseActivity or a BasePreferencesActivity.
 */
public interface ActivityHost {
    /**
     * Returns the hosting activity.
     * @return the hosting activity.
     */
    Activity getActivity();

    /**
     * Same as {@link #getActivity()}.
     * @return the hosting activity.
     */
    default Activity getActivity2() {
        // Delegates, so it always returns the same object as getActivity.
        return getActivity();
    }

    /**
     * Same as {@link #getActivity()}, as a context.
     * @return the hosting activity.
     */
    default Context getContext() {
        // An Activity is a Context, so the same object is returned without a cast.
        return getActivity();
    }

    /**
     * Returns the application.
     * @return the application.
     */
    BaseApplication getBaseApplication();

    /**
     * Returns the layout ActivityHelper binds as the content view, or 0 when the host sets its own.
     * @return the layout resource id, or 0.
     */
    int getLayoutResId();

    /**
     * Returns the name the screen is tracked under.
     * @return the screen name.
     */
    String getScreenName();

    /**
     * Returns the style resource of the given theme for this host.
     * @param theme the application theme.
     * @return the style resource id; 0 or less keeps the manifest theme.
     */
    int getThemeResource(BaseApplication.AppTheme theme);

    /**
     * Tints the status bar, called once the content view is set.
     */
    void setupStatusBar();

    /**
     * Shows the home button as "up", called once the toolbar is set.
     */
    void enableHomeAsUp();

    /**
     * Called when the content changed, e.g. when the ad banner came or went.
     */
    void onContentReady();

    /**
     * Leaves the screen.
     */
    void close();

    /**
     * Returns true when the window is full screen.
     * @return true when the window is full screen.
     */
    boolean isFullscreen();

    /**
     * Returns true when the content is drawn behind a translucent status bar.
     * @return true when the status bar is translucent.
     */
    boolean isStatusBarTranslucent();

    /**
     * Returns true when the content is drawn behind a translucent navigation bar.
     * @return true when the navigation bar is translucent.
     */
    boolean isNavigationBarTranslucent();

    /**
     * Returns the height of the navigation bar the content is drawn behind.
     * @return the navigation bar height in pixels.
     */
    int getNavigationBarHeight();
}
