/*
 * A dialog-styled system activity that shows the preferences from pvo_system_preferences through
 * its nested PVOSystemFragment and lets the user confirm or cancel. It turns off home-as-up,
 * translucent status and navigation bars, banner ads and the options menu, and takes its theme
 * from the app theme's dialog style. The ok and cancel buttons are wired by
 * AddPVOSystemActivity_ViewBinding. Ok hands the activity to PersistSystemTask.start, and cancel
 * just finishes.
 */
package au.com.daldarex.solar.android.activities;

import android.view.Menu;

import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.PersistSystemTask;

import butterknife.OnClick;

public class AddPVOSystemActivity
    extends SystemActivity
{
    public static class PVOSystemFragment
        extends SystemPreferencesFragment
    {
        @Override
        protected void
        addSystemPreferences()
        {
            addPreferencesFromResource( R.xml.pvo_system_preferences );
        }

        @Override
        protected String
        getScreenName()
        {
            return "AddPVOSystemFragment";
        }
    }

    protected BasePreferencesFragment
    createPreferencesFragment()
    {
        // Delegates to createFragment, so both methods hand back a new PVOSystemFragment on every
        // call.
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
        // Returning false keeps any options menu from being shown for this dialog.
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
        return new PVOSystemFragment();
    }

    @Override
    public String
    getScreenName()
    {
        return "AddPVOSystemActivity";
    }

    @OnClick( R.id.ok )
    public void
    ok()
    {
        // The activity itself is passed as both arguments to PersistSystemTask.start.
        PersistSystemTask.start( this, this );
    }

    @OnClick( R.id.cancel )
    public void
    cancel()
    {
        // Cancelling only closes the dialog; nothing is persisted.
        finish();
    }
}
