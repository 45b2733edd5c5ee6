/*
 * Restores the app database from a backup file the user picks from Google Drive. When the Drive
 * client connects, onConnected opens the Drive file picker with request code 3, filtered to the
 * backup MIME type. handleActivityResult stores the picked DriveId and asks the user to confirm. A
 * yes calls runTask, and a no cancels the task. runDriveWork opens the chosen file read-only and
 * streams it into DatabaseHelper.restoreDatabase, so driveId must be stored before the work runs.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.DriveTask;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class RestoreDatabaseTask extends DriveTask {
    /**
     * Written only by handleActivityResult on a successful pick and read by runDriveWork; it stays
     * null if the task is started without a pick.
     */
    private DriveId driveId;

    public RestoreDatabaseTask(Activity activity) {
        super(activity);
    }

    /**
     * Makes onConnected launch the picker only on the first connection, so a later reconnect of
     * the API client does not reopen it.
     */
    private boolean started2 = false;
    @Override
    public void onConnected(Bundle connectionHint) {
        if (!started2) {
            started2 = true;
            // The picker lists only files of this MIME type, so other Drive files cannot be
            // chosen.
            IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().setMimeType(new String[]{"application/ows.oxleysolar.dbbkup"}).build(getApiClient());
            try {
                // The request code 3 here must match the check in handleActivityResult, since the
                // pick comes back through the activity's result callback.
                getActivity().startIntentSenderForResult(intentSender, 3, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w("OSPreferences", "Unable to send intent", e);
                // If the intent cannot be sent, the picker never appears and nothing is restored;
                // only this toast reports it.
                Toast.makeText(getActivity(), R.string.preferences_error_restoring_db, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code skips the dialog but still falls through to the
        // superclass handler below.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            driveId = data.getParcelableExtra(
                    OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's alert icon attribute to a resource id, so the dialog icon
            // follows the current theme.
            getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
            new AlertDialog.Builder(getActivity())
                    .setIcon(typedValue.resourceId)
                    .setTitle(R.string.preferences_import_database)
                    .setMessage(R.string.are_you_sure_long_time)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Confirming hands off to DriveTask's run path, which relies on
                            // driveId having been set just above.
                            RestoreDatabaseTask.this.runTask();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            // Declining cancels the task. The stored driveId is left in place but
                            // is not used.
                            RestoreDatabaseTask.this.cancel(true);
                        }
                    }).show();
        }
        // Always delegates, so the superclass sees every result; its return value becomes this
        // method's return value.
        return super.handleActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    protected Boolean runDriveWork(String...params) {
        DriveFile driveFile = Drive.DriveApi.getFile(getApiClient(), driveId);
        // await() blocks the calling thread until Drive finishes opening the file.
        DriveApi.DriveContentsResult driveContentsResult = driveFile.open(getApiClient(), DriveFile.MODE_READ_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {
            // If the file cannot be opened, an error resource is recorded and false is returned,
            // without touching the database.
            setErrorResource(R.string.preferences_error_restoring_db);
            return false;
        }
        FileDescriptor fileDescriptor = driveContentsResult.getDriveContents().getParcelFileDescriptor().getFileDescriptor();
        DatabaseHelper databaseHelper = null;
        try {
            databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
            // A positive return value is treated as an error string resource and recorded; zero or
            // less counts as success. The method returns true either way, so the outcome has to be
            // read from the error resource.
            int error = databaseHelper.restoreDatabase(new FileInputStream(fileDescriptor));
            if (error > 0)
                setErrorResource(error);
        } finally {
            // The helper is released only if getHelper returned one, which keeps each acquire
            // paired with exactly one release even when the restore throws.
            if (databaseHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }
}
