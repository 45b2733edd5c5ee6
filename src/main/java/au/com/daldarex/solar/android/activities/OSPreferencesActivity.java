/*
 * Hosts the preference fragments and carries background work across dialogs and lifecycle changes.
 * The start/stop and resume/pause callbacks reattach or detach the current ProgressAsyncTask and
 * the Drive task, so their dialogs follow this activity instance. onActivityResult first offers
 * each result to DriveTask. It then handles the database export and import pickers: it confirms
 * with a dialog and runs a background task on the chosen URI. isValidFragment whitelists the
 * fragment classes that launching intents, such as those built in OSPreferences, may ask this
 * activity to show.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import au.com.daldarex.android.PreferencesActivity;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.util.DriveTask;
import com.workplacesystems.utilsj.UtilsjException;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class OSPreferencesActivity
    extends PreferencesActivity<PreferencesFragment.PreferencesFactory> {

    @Override
    protected boolean forcesFragmentMode() {
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drive tasks are handled by DriveTask itself; any other running task drops its dialog
        ProgressAsyncTask current = ProgressAsyncTask.getCurrent();
        if (current != null && !(current instanceof DriveTask)) {
            current.dismissDialog();
        }
        // DriveTask.cancelTask runs on every stop, whatever the check above found.
        DriveTask.cancelTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reattach any running non-Drive task to this activity
        ProgressAsyncTask current = ProgressAsyncTask.getCurrent();
        if (current != null && !(current instanceof DriveTask)) {
            current.attachContext(this);
        }
        // Drive tasks are attached through DriveTask whatever the check above found, mirroring the
        // split in onStop.
        DriveTask.attachActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The interstitial check runs only when isCorrectFragment holds, and always before the
        // superclass handles back.
        if (isCorrectFragment()) {
            getAdHelper().showInterstitialIfDue();
        }
        super.onBackPressed();
    }

    @Override
    public void close() {
        // Same rule as onBackPressed, applied before the superclass closes.
        if (isCorrectFragment()) {
            getAdHelper().showInterstitialIfDue();
        }
        super.close();
    }

    @Override
    protected Class<PreferencesFragment.PreferencesFactory> getFragmentClass() {
        return PreferencesFragment.PreferencesFactory.class;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Android's PreferenceActivity calls this for a fragment named in the launching intent and
        // refuses to instantiate any name for which it returns false. Each class listed is a
        // screen this activity may show; any other name is left to the superclass.
        return PreferencesFragment.PreferencesFactory.class.getName()
                   .equals(fragmentName)
            || OSPreferences.OSPreferencesFragment.class.getName().equals(fragmentName)
            || SystemsFragment.class.getName().equals(fragmentName)
            || PVOutputPreferences.PVOutputPreferencesFragment.class.getName().equals(fragmentName)
            || DatabasePreferences.DatabasePreferencesFragment.class.getName().equals(fragmentName)
            || ApplicationPreferences.ApplicationPreferencesFragment.class.getName().equals(fragmentName)
            || OSDevPreferences.OSDevPreferencesFragment.class.getName().equals(fragmentName)
            || super.isValidFragment(fragmentName);
    }

    @Override
    public String getScreenName() {
        return "OSPreferencesActivity";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Drive connection is held only while the activity is in the foreground: it connects
        // after super.onResume and disconnects before super.onPause.
        DriveTask.connectDriveTask();
    }

    @Override
    public void onPause() {
        DriveTask.disconnectDriveTask();
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DriveTask gets first claim on every result; a true return means it consumed the result
        // and nothing below runs.
        if (!DriveTask.dispatchActivityResult(this, requestCode, resultCode, data)) {
            // 4: export the database to the chosen file, 5: import the database from it
            if (requestCode == 4
                    || requestCode == 5) {
                // A cancelled picker or a missing result intent ends here, with no dialog.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    final Uri uri = data.getData();
                    // Resolves the theme's alert icon attribute to a resource id for the
                    // confirmation dialog.
                    TypedValue tv = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.alertDialogIcon, tv, true);
                    if (requestCode == 4) {
                        // Export asks for confirmation first; only Yes starts the backup task, and
                        // No just closes the dialog.
                        new AlertDialog.Builder(this).setIcon(tv.resourceId)
                            .setTitle(R.string.preferences_export_database)
                            .setMessage(R.string.are_you_sure_long_time)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProgressAsyncTask<String, Void, Boolean>(
                                        OSPreferencesActivity.this) {
                                        @Override
                                        protected String getTaskName() {
                                            return "BackupDatabase";
                                        }

                                        @Override
                                        protected Boolean doInBackground(String... strings) {
                                            // Both stay null until acquired, so the finally block
                                            // releases only what was actually obtained.
                                            DatabaseHelper helper = null;
                                            ParcelFileDescriptor ofd = null;
                                            try {
                                                // The helper comes from ORMLite's reference-counted
                                                // OpenHelperManager, so each successful getHelper
                                                // needs exactly one releaseHelper, which the finally
                                                // block provides.
                                                helper = OpenHelperManager.getHelper(OSPreferencesActivity.this, DatabaseHelper.class);
                                                // Opens the picked document for writing;
                                                // backupDatabase streams the database through this
                                                // descriptor.
                                                ofd = getContentResolver().openFileDescriptor(uri, "w");
                                                FileDescriptor fd = ofd.getFileDescriptor();
                                                int error = helper.backupDatabase(new FileOutputStream(fd));
                                                // backupDatabase returns a positive string resource
                                                // id on failure, and that id becomes the task's
                                                // error message; zero or less counts as success.
                                                if (error > 0) {
                                                    setErrorResource(error);
                                                    return false;
                                                } else {
                                                    return true;
                                                }
                                            } catch (Exception e) {
                                                // Any exception, including a failed open, reports
                                                // the generic file-creation error.
                                                setErrorResource(R.string.preferences_error_creating_file);
                                                new UtilsjException(e);
                                                return false;
                                            } finally {
                                                // An IOException from closing is dropped, so it
                                                // cannot replace the result already chosen.
                                                if (ofd != null) {
                                                    try {
                                                        ofd.close();
                                                    } catch (IOException e) {
                                                    }
                                                }
                                                if (helper != null) {
                                                    OpenHelperManager.releaseHelper();
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    } else {
                        // Import mirrors export: the document is opened for reading,
                        // restoreDatabase replaces backupDatabase, and failures get their own
                        // error message.
                        new AlertDialog.Builder(this).setIcon(tv.resourceId)
                            .setTitle(R.string.preferences_import_database)
                            .setMessage(R.string.are_you_sure_long_time)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new ProgressAsyncTask<String, Void, Boolean>(
                                        OSPreferencesActivity.this) {
                                        @Override
                                        protected String getTaskName() {
                                            return "RestoreDatabase";
                                        }

                                        @Override
                                        protected Boolean doInBackground(String... strings) {
                                            DatabaseHelper helper = null;
                                            ParcelFileDescriptor ofd = null;
                                            try {
                                                helper = OpenHelperManager.getHelper(OSPreferencesActivity.this, DatabaseHelper.class);
                                                ofd = getContentResolver().openFileDescriptor(uri, "r");
                                                FileDescriptor fd = ofd.getFileDescriptor();
                                                int error = helper.restoreDatabase(new FileInputStream(fd));
                                                if (error > 0) {
                                                    setErrorResource(error);
                                                    return false;
                                                } else {
                                                    return true;
                                                }
                                            } catch (Exception e) {
                                                // Failures here report the restore error rather than
                                                // the file-creation one.
                                                setErrorResource(R.string.preferences_error_restoring_db);
                                                new UtilsjException(e);
                                                return false;
                                            } finally {
                                                if (ofd != null) {
                                                    try {
                                                        ofd.close();
                                                    } catch (IOException e) {
                                                    }
                                                }
                                                if (helper != null) {
                                                    OpenHelperManager.releaseHelper();
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    }
                }
            }
        }
    }

}
