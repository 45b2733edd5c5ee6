package au.com.daldarex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import butterknife.ButterKnife;

/**
 * Alternative delegating base class for the main preferences activity.
 * To use this activity, create a new subclass and override
 * its abstract methods. Make sure to also register the activity in
 * AndroidManifest.xml.
 */
public abstract class BasePreferencesActivity<P extends AllPreferences.AllPreferencesFragment>
        extends DelegatingPreferenceActivity implements ActivityHost {
    static {
        // Runs once when the class loads, before any instance exists.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final ActivityHelper activityHelper = new ActivityHelper(this);
    private final LicenseMenuHandler licenseHandler = new LicenseMenuHandler(this);
    /**
     * Created during construction, so subclass overrides of allowsHeaders and forcesFragmentMode
     * must not rely on the subclass's own fields.
     */
    private final AdHelper adHelper = AdProviderFactory.createAdProvider(
            this, allowsHeaders(), forcesFragmentMode());

    /**
     * List preferences show the label of the chosen entry; a value not in the entries clears the
     * summary. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    String stringValue = value.toString();

                    if (preference instanceof ListPreference) {
                        // For list preferences, look up the correct display value in
                        // the preference's 'entries' list.
                        ListPreference listPreference = (ListPreference)preference;
                        int index = listPreference.findIndexOfValue(stringValue);

                        // Set the summary to reflect the new value.
                        preference.setSummary(
                                index >= 0
                                        ? listPreference.getEntries()[index]
                                        : null);
                    } else {
                        // For all other preferences, set the summary to the value's
                        // simple string representation.
                        preference.setSummary(stringValue);
                    }
                    return true;
                }
            };

    protected abstract Class<P> getFragmentClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pass the fragment to load
        Intent intent = getIntent();
        // In single pane mode, shows getFragmentClass unless the intent already names a fragment,
        // and hides the header list. These extras must be set before super.onCreate reads them.
        if (!onIsMultiPane()) {
            if (intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT) == null) {
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        getFragmentClass().getName());
            }

            // Suppress headers for phone screens
            intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        }

        // A title extra of 0 means none was given, so the default settings title is used.
        int titleRes = intent.getIntExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, 0);
        if (titleRes != 0) {
            setTitle(titleRes);
        } else {
            setTitle(R.string.preferences_settings);
        }

        // The theme must be applied before super.onCreate, and the view set up after it.
        activityHelper.applyTheme();
        super.onCreate(savedInstanceState);
        activityHelper.setupView();
        // Paired with the unregister call in onDestroy.
        licenseHandler.register();

        // Add the ad view below the list's container
        LinearLayout listContainer =
                (LinearLayout)ButterKnife.findById(this, android.R.id.list).getParent().getParent().getParent();
        // The ad container is found three parents above the list view, which must be a
        // LinearLayout or the cast fails.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adHelper.setAdContainer(listContainer, lParams);

        // Start ads
        adHelper.onCreate();
    }

    /**
     * Returns the ad helper for this activity.
     * @return the ad helper for this activity.
     */
    protected AdHelper getAdHelper() {
        return adHelper;
    }

    /** {@inheritDoc} */
    @Override
    public Activity getActivity() {
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public int getLayoutResId() {
        // 0 means this activity supplies no layout of its own.
        return 0;
    }

    /**
     * Passed to the ad provider when it is created.
     * @return true by default.
     */
    protected boolean allowsHeaders() {
        return true;
    }

    /**
     * Passed to the ad provider when it is created.
     * @return false by default.
     */
    protected boolean forcesFragmentMode() {
        return false;
    }

    /**
     * Determines whether this activity shows the fragment returned by
     * {@link #getFragmentClass()}. Always true on large screens.
     * @return false if another fragment is shown on a non-large screen; true otherwise.
     */
    protected boolean isCorrectFragment() {
        // On small screens, an intent naming a different fragment means this is not the main
        // fragment; no extra counts as correct.
        if (!UiUtils.isLargeScreen((Context) this)) {
            Intent intent = getIntent();
            // Not large screen,  check that we are the correct fragment
            if (intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT) != null &&
                    !intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT).equals(
                            getFragmentClass().getName())) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ads are destroyed and the license handler released before the activity itself is torn
        // down.
        adHelper.onDestroy();
        licenseHandler.unregister();
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        activityHelper.finish2();
    }

    /** {@inheritDoc} */
    @Override
    public void setupStatusBar() {
        UiUtils.setStatusBarTint(this, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onContentReady() { }

    /** {@inheritDoc} */
    @Override
    public void enableHomeAsUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** {@inheritDoc} */
    @Override
    public int getThemeResource(BaseApplication.AppTheme theme) {
        return getBaseApplication().getThemeResId(theme);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNavigationBarTranslucent() {
        // False whenever ads are shown, whatever the helper says.
        if (!adHelper.shouldHideAds()) {
            return false;
        }

        return activityHelper.isLicensed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStatusBarTranslucent() {
        return activityHelper.isTabletLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNavigationBarHeight() {
        return UiUtils.getSystemNavigationBarHeight(this);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFullscreen() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseApplication getBaseApplication() {
        return (BaseApplication)getApplication();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return activityHelper.inflateMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The result of super is kept; the helper only adjusts the menu items.
        boolean validate = super.onPrepareOptionsMenu(menu);
        activityHelper.prepareMenu(menu);

        return validate;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        return activityHelper.onMenuItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle activity result
        if (!LicenseMenuHandler.onActivityResult(getBaseApplication(), requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Multi pane exactly on large screens, the same test used by isCorrectFragment.
        return UiUtils.isLargeScreen((Context) this);
    }
}
