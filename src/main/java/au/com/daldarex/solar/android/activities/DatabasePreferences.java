/*
 * Presenter for the database preference screen with three actions: clear, export and import. Clear
 * asks for confirmation, then empties the status, output and event tables in a background task and
 * shows a toast for success or failure. On KitKat and later, export and import open the system
 * document picker with request codes 4 and 5, so the chosen document comes back to the hosting
 * activity's onActivityResult. Older devices run a Drive backup or restore task instead. On large
 * screens the preference keyed "database" is removed after the listeners are set.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Toast;

import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.DriveBackupTask;
import au.com.daldarex.solar.android.RestoreDatabaseTask;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.DriveTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;
import com.workplacesystems.utilsj.UtilsjException;

public class DatabasePreferences
    extends PreferenceHandler
{
    /**
     * Assigned in attach and used by every click handler; it stays null until attach has run.
     */
    private OSPreferencesActivity   activity;

    public static class DatabasePreferencesFragment
        extends BasePreferencesFragment
    {
        @Override
        protected String
        getScreenName()
        {
            return "DatabasePreferences";
        }

        protected DatabasePreferences
        createPreferences()
        {
            return new DatabasePreferences();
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
        // The cast requires the fragment to be hosted by OSPreferencesActivity; any other host
        // throws ClassCastException here.
        activity = (OSPreferencesActivity)fragment.getActivity();
        fragment.addPreferencesFromResource( R.xml.database_preferences );

        final Preference        clearDatabase =
            fragment.findPreference( "os.clear_database" );
        clearDatabase.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean
            onPreferenceClick( Preference preference )
            {
                fragment.trackPreferenceSelected( "os.clear_database" );

                // Resolves the theme's alertDialogIcon attribute into a resource id, so the
                // confirmation dialog shows the theme's own warning icon.
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = activity.getTheme();
                theme.resolveAttribute( android.R.attr.alertDialogIcon, typedValue, true );

                // The "no" button has a null listener, so it only dismisses the dialog; only "yes"
                // starts the clear.
                new AlertDialog.Builder( activity ).setIcon(
                    typedValue.resourceId ).setTitle( R.string.preferences_clear_database ).
                    setMessage( R.string.are_you_sure ).setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void
                    onClick( DialogInterface dialog, int which )
                    {
                        // A second tracking event marks the confirmation, separate from the click
                        // tracked when the preference was first selected.
                        fragment.trackPreferenceSelected( "os.clear_database_yes" );

                        new ProgressAsyncTask<String,Object,Boolean>( activity )
                        {
                            @Override
                            protected void
                            onPostExecute( Boolean result )
                            {
                                // Forwards the result to onTaskFinished, which shows the toast and
                                // then runs the base implementation.
                                onTaskFinished( result );
                            }

                            @Override
                            protected void onTaskFinished( Boolean result )
                            {
                                // result cannot be null here because doInBackground returns a
                                // boxed primitive.
                                if ( result ) {
                                    Toast.makeText( activity,
                                                    R.string.database_cleared,
                                                    Toast.LENGTH_SHORT ).show();
                                }
                                else {
                                    Toast.makeText( activity,
                                                    R.string.database_clear_failed,
                                                    Toast.LENGTH_SHORT ).show();
                                }

                                super.onTaskFinished( result );
                            }

                            @Override
                            protected String
                            getTaskName()
                            {
                                return "ClearDatabase";
                            }

                            @Override
                            protected Boolean
                            doInBackground( String... params )
                            {
                                // Stays false unless all three clears complete. A failure partway
                                // through can leave earlier tables cleared and later ones
                                // untouched.
                                boolean             result = false;
                                DatabaseHelper      helper = null;

                                try {
                                    // OpenHelperManager counts references, so each getHelper is
                                    // paired with releaseHelper in finally, and only when a helper
                                    // was actually obtained.
                                    helper =
                                        OpenHelperManager.getHelper( activity,
                                                                     DatabaseHelper.class );
                                    // Tables are cleared in this order: status, then output, then
                                    // event.
                                    TableUtils.clearTable( helper.getConnectionSource(),
                                                           StatusEntity.class );
                                    TableUtils.clearTable( helper.getConnectionSource(),
                                                           OutputEntity.class );
                                    TableUtils.clearTable( helper.getConnectionSource(),
                                                           EventEntity.class );
                                    result = true;
                                }
                                catch ( Exception ex ) {
                                    // The exception is wrapped in a UtilsjException but not
                                    // thrown, so the task simply returns false and the failure
                                    // toast is shown.
                                    new UtilsjException( ex );
                                }
                                finally {
                                    if ( helper != null ) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }

                                return result;
                            }
                        }.execute();
                    }
                }).setNegativeButton( R.string.no, null ).show();

                return true;
            }
        });

        final Preference        exportDatabase =
            fragment.findPreference( "os.export_database" );
        exportDatabase.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean
            onPreferenceClick( Preference preference )
            {
                fragment.trackPreferenceSelected( "os.export_database" );

                // ACTION_CREATE_DOCUMENT and ACTION_GET_CONTENT with CATEGORY_OPENABLE rely on the
                // document picker, which these branches expect from KitKat onwards.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
                    intent.addCategory( Intent.CATEGORY_OPENABLE );
                    // A custom MIME type and a suggested file name are passed to the picker for
                    // the new backup document.
                    intent.setType( "application/ows.oxleysolar.dbbkup" );
                    intent.putExtra( Intent.EXTRA_TITLE, "oxley_solar_db.bak" );

                    // Request code 4 marks export and 5 marks import, so onActivityResult can tell
                    // the two results apart.
                    activity.startActivityForResult( intent, 4 );
                }
                else {
                    // Below KitKat the backup goes through DriveTask instead of the document
                    // picker.
                    DriveTask.startDriveTask( new DriveBackupTask( activity ) );
                }

                return true;
            }
        });

        final Preference        importDatabase =
            fragment.findPreference( "os.import_database" );
        importDatabase.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean
            onPreferenceClick( Preference preference )
            {
                fragment.trackPreferenceSelected( "os.import_database" );

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                    // GET_CONTENT with the same custom MIME type limits the picker to documents of
                    // the backup type.
                    Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
                    intent.addCategory( Intent.CATEGORY_OPENABLE );
                    intent.setType( "application/ows.oxleysolar.dbbkup" );

                    activity.startActivityForResult( intent, 5 );
                }
                else {
                    // Pre-KitKat import mirrors export: restoring runs through DriveTask.
                    DriveTask.startDriveTask( new RestoreDatabaseTask( activity ) );
                }

                return true;
            }
        });

        // The listeners above have already been attached by the time the preference keyed
        // "database" is removed from the root screen on large screens.
        if ( UiUtils.isLargeScreen( (Context)activity ) ) {
            fragment.getPreferenceScreen().removePreference(
                fragment.findPreference( "database" ) );
        }
    }

    /**
     * Left empty, so stopping the fragment does nothing in this presenter.
     */
    @Override
    public void
    onStop()
    {
    }
}
