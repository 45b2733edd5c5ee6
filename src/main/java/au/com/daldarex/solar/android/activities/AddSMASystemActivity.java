/*
 * A dialog-styled system activity that shows the preferences from sma_system_preferences through
 * its nested SMASystemFragment, with ok and cancel buttons. Like the PVO variant, it disables
 * home-as-up, translucent bars, banner ads and the options menu, and uses the theme's dialog
 * style. The difference is in ok, which calls the inherited requestLocationPermission instead of
 * starting a persist task itself.
 */
package au.com.daldarex.solar.android.activities;

import android.view.Menu;

import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.solar.R;

import butterknife.OnClick;

public class AddSMASystemActivity
    extends SystemActivity
{
    public static class SMASystemFragment
        extends SystemPreferencesFragment
    {
        @Override
        protected void
        addSystemPreferences()
        {
            addPreferencesFromResource( R.xml.sma_system_preferences );
        }

        @Override
        protected String
        getScreenName()
        {
            return "AddSMASystemFragment";
        }
    }

    protected BasePreferencesFragment
    createPreferencesFragment()
    {
        // Same delegation as createFragment: each call yields a new SMASystemFragment.
        return createFragment();
    }

    @Override
    public int
    getLayoutResId()
    {
        return R.layout.preferences_dialog;
    }

    @Override
    public void
    enableHomeAsUp()
    {
        // Do not enable
    }

    @Override
    public boolean
    isNavigationBarTranslucent()
    {
        return false;
    }

    @Override
    protected boolean
    hasBannerAds()
    {
        return false;
    }

    @Override
    public boolean
    onCreateOptionsMenu( Menu menu )
    {
        // False suppresses the options menu in this dialog.
        return false;
    }

    @Override
    public int
    getThemeResource( BaseApplication.AppTheme theme )
    {
        return theme.getDialogStyle();
    }

    @Override
    public boolean
    isStatusBarTranslucent()
    {
        return false;
    }

    @Override
    protected SystemPreferencesFragment
    createFragment()
    {
        return new SMASystemFragment();
    }

    @Override
    public String
    getScreenName()
    {
        return "AddSMASystemActivity";
    }

    @OnClick( R.id.ok )
    public void
    ok()
    {
        // Unlike AddPVOSystemActivity, ok does not call PersistSystemTask directly; it goes
        // through the inherited requestLocationPermission.
        requestLocationPermission();
    }

    @OnClick( R.id.cancel )
    public void
    cancel()
    {
        // Cancel closes the dialog without saving anything.
        finish();
    }
}
