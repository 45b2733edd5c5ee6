/*
 * Adds app-specific behaviour to the developer preference screen. After the base attach, a button
 * constructs a manual error-report exception and confirms with a toast. Changing
 * os.report_connection_errors turns FlaggedException on or off. Changing
 * os.always_report_connection_traces sets os.connection_traces_reported to 5 when on and removes
 * it when off. Every change, matched or not, is then passed on to the base handler.
 */
package au.com.daldarex.solar.android.activities;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.Toast;

import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.DeveloperPreferences;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.FlaggedException;

import com.workplacesystems.utilsj.UtilsjException;

public class OSDevPreferences
    extends DeveloperPreferences
{
    public static class OSDevPreferencesFragment
        extends DeveloperFragment
    {
        protected OSDevPreferences
        createPreferences()
        {
            return new OSDevPreferences();
        }

        @Override
        protected PreferenceHandler
        createPresenter()
        {
            return createPreferences();
        }
    }

    @Override
    public void
    attach( final BasePreferencesFragment fragment )
    {
        // The base attach runs first, and only then is the os_send_report button looked up; a
        // missing key would make the lookup return null.
        super.attach( fragment );

        final Preference        button =
                fragment.findPreference( "os_send_report" );
        button.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean
            onPreferenceClick( Preference preference )
            {
                // The exception is only constructed, not thrown; the toast then tells the user the
                // report was sent.
                new UtilsjException( "Manual forced error report" );
                Toast.makeText( fragment.getActivity(), R.string.error_report_sent,
                        Toast.LENGTH_SHORT ).show();
                return true;
            }
        } );
    }

    @Override
    public void
    onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
    {
        if ( key.equals( "os.report_connection_errors" ) ) {
            // FlaggedException follows the stored boolean, which defaults to false when the key is
            // absent.
            FlaggedException.setEnabled(
                sharedPreferences.getBoolean( "os.report_connection_errors", false ) );
        }
        // The two keys are distinct, so at most one of these branches runs for a given change.
        if ( key.equals( "os.always_report_connection_traces" ) ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if ( sharedPreferences.getBoolean(
                "os.always_report_connection_traces", false ) ) {
                // Turning the option on presets the counter to 5; turning it off removes the key
                // entirely instead of writing a value.
                editor.putInt( "os.connection_traces_reported", 5 );
            }
            else {
                editor.remove( "os.connection_traces_reported" );
            }

            // Writing os.connection_traces_reported raises another change for that key; it matches
            // neither branch above, so it only reaches super.
            editor.apply();
        }

        // Called for every key, including the two handled above, so the base handling still
        // applies to them.
        super.onSharedPreferenceChanged( sharedPreferences, key );
    }
}
