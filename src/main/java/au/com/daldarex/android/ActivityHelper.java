/*
 * Does the shared setup for an activity host: applyTheme sets the theme chosen by the application
 * before any views exist, then setupView inflates the layout, binds views, installs a toolbar as
 * action bar and reports the screen to analytics. The helper also listens to the default shared
 * preferences and recreates the activity when the theme or a bar translucency setting changes,
 * comparing against the theme stored by applyTheme. Menu calls from the host go through
 * inflateMenu, prepareMenu and onMenuItemSelected, which tint icons and handle the home and
 * feedback items.
 */
package au.com.daldarex.android;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.ScrimInsetsToolbar;
import au.com.daldarex.android.util.UiUtils;

import butterknife.ButterKnife;

public class ActivityHelper implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final ActivityHost host;
    private android.databinding.ViewDataBinding themedContext;
    private Toolbar toolbar;
    /**
     * Theme in effect when applyTheme ran; onSharedPreferenceChanged compares a newly computed
     * theme against this value.
     */
    private BaseApplication.AppTheme theme;
    private int selectedOption;
    private ScrimInsetsToolbar toolbarWrapper;

    public ActivityHelper(ActivityHost host) {
        this.host = host;
    }

    private BaseApplication getBaseApp() {
        return host.getBaseApplication();
    }

    /**
     * Must run before the activity inflates views, since setTheme does not restyle views that
     * already exist; BaseActivity calls it ahead of super.onCreate. A resource id of 0 or below
     * leaves the activity's existing theme in place.
     */
    public void applyTheme() {
        theme = getBaseApp().updateTheme();
        int themeRes = host.getThemeResource(theme);
        if (themeRes > 0) {
            host.getActivity2().setTheme(themeRes);
        }
        UiUtils.applyWindowFlags(host);
    }

    public void setupView() {
        int layoutResId = host.getLayoutResId();
        if (layoutResId > 0) {
            themedContext = android.databinding.DataBindingUtil.setContentView(host.getActivity2(), layoutResId);
            ButterKnife.bind(host, host.getActivity2());
        }

        // For preferences screens the toolbar layout is inserted at index 0 of the LinearLayout
        // three levels above the list, so it sits above the list; the cast fails if that ancestor
        // is another view type.
        if (host instanceof BasePreferencesActivity) {
            View list = ButterKnife.findById(host.getActivity2()
                    , android.R.id.list);
            LinearLayout parent = (LinearLayout) list.getParent().getParent().getParent();
            parent.addView(LayoutInflater.from(host.getActivity2())
                    .inflate(AppResources.Layouts.include_toolbar_prefs
                            , parent, false), 0);
        }

        host.setupStatusBar();

        // The wrapper gets a back reference to this helper so it can query the helper's state;
        // either view may be absent, in which case the fields stay null.
        if (host instanceof android.support.v7.app.AppCompatActivity
                || host instanceof BasePreferencesActivity) {
            toolbarWrapper = ButterKnife.findById(
                    host.getActivity2(), AppResources.Id.toolbar_wrapper);
            toolbar = ButterKnife.findById(
                    host.getActivity2(), AppResources.Id.main_toolbar);
            if (toolbarWrapper != null) {
                toolbarWrapper.setActivityHelper(this);
            }
        }

        // AppCompat activities take the toolbar as support action bar, and any other host is cast
        // to BasePreferencesActivity. enableHomeAsUp runs only after a toolbar has been installed,
        // so a host without one keeps its default up setting.
        if (toolbar != null) {
            if (host instanceof android.support.v7.app.AppCompatActivity) {
                ((android.support.v7.app.AppCompatActivity) host.getActivity2()).setSupportActionBar(toolbar);
            } else {
                ((BasePreferencesActivity) host.getActivity2()).setToolbar(toolbar);
            }
            host.enableHomeAsUp();
        }

        // Registering here lets theme and translucency changes made on other screens recreate this
        // activity.
        PreferenceManager.getDefaultSharedPreferences(host.getActivity2())
                .registerOnSharedPreferenceChangeListener(this);

        String screenName = host.getScreenName();
        Analytics.trackScreen(screenName);
        Log.d("Tracker", screenName);
    }

    public void finish2() {
        host.getActivity2().finish();
    }

    public ScrimInsetsToolbar getHeaderView() {
        return toolbarWrapper;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * On API 21 and above the result is only UiUtils' navigation-at-bottom check; below 21,
     * because the conditional operator binds more loosely than &&, it is true only when the
     * translucent-navbar preference is on and SystemBarTintManager also reports the navigation bar
     * at the bottom.
     */
    public boolean isLicensed() {
        return (Build.VERSION.SDK_INT >= 21)
                ? UiUtils.isNavigationAtBottom(host.getActivity2())
                : AppPreferences.isTranslucentNavBar(host.getActivity2())
                && new com.readystatesoftware.systembartint.SystemBarTintManager(host.getActivity2())
                .getConfig().isNavigationAtBottom();
    }

    /**
     * Returns the translucent status bar preference for the host activity.
     */
    public boolean isTabletLayout() {
        return AppPreferences.isTranslucentStatusBar(host.getActivity2());
    }

    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A "theme" change recreates the activity only when updateTheme yields a theme different
        // from the applied one, so picking the current theme again does nothing; the two
        // translucency keys always recreate because window flags are applied at creation.
        if (key.equals("theme")) {
            BaseApplication.AppTheme newTheme = getBaseApp().updateTheme();
            if (!newTheme.equals(theme)) {
                host.getActivity2().recreate();
            }
        } else if (key.equals("os.translucent_statusbar")
                || key.equals("os.translucent_navbar")) {
            host.getActivity2().recreate();
        }
    }

    boolean inflateMenu(Menu menu) {
        host.getActivity2().getMenuInflater().inflate(AppResources.Menus.prefs_menu, menu);
        return true;
    }

    void prepareMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    /**
     * Returns false for anything but home and feedback so the caller can pass the item on.
     */
    boolean onMenuItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            host.close();
        } else if (item.getItemId() == AppResources.Id.menu_feedback) {
            UiUtils.sendFeedbackEmail(host.getActivity2());
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Tints the icons of a menu a fragment added.
     */
    public void setupMenu(Menu menu) {
        tintMenuIcons(menu);
    }

    /**
     * The attribute is resolved with references followed and its resourceId is looked up, so it
     * must point at a colour resource rather than hold a literal colour.
     */
    public void tintMenuIcons(Menu menu) {
        TypedValue color = new TypedValue();
        UiUtils.createTheme(host.getActivity2())
                .resolveAttribute(AppResources.Attr.colour_ic_tint, color, true);
        UiUtils.tintMenuIcons(menu, host.getActivity2()
                .getResources().getColor(color.resourceId));
    }

    public void logEvent(String id) {
        trackOption(host, id);
    }

    /**
     * Sends the host's screen name as category, "selectoption" as action, the id as label and 0 as
     * value.
     */
    static void trackOption(ActivityHost host, String id) {
        Analytics.trackEvent(host.getScreenName(), "selectoption", id, 0L);
    }
}
