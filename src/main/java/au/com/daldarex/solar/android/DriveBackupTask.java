/*
 * Backs up the app's database to a Google Drive file that the user picks. When the Drive client
 * connects, onConnected asks for empty Drive contents and opens Drive's create-file screen under
 * request code 2. The picked file's DriveId comes back through handleActivityResult, which asks
 * the user to confirm before starting the base class's runTask. runDriveWork then opens that file
 * for writing, streams the database into it and commits it.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.DriveTask;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DriveBackupTask
extends DriveTask {

	public DriveBackupTask(Activity activity) {
		super(activity);
	}

	/**
	 * Set by handleActivityResult and read by runDriveWork; the work is only started from the
	 * dialog shown after it is set.
	 */
	private DriveId driveId;
	/**
	 * Guards onConnected so that a later reconnect of the same task does not open a second
	 * create-file screen.
	 */
	private boolean connected = false;
	
	@Override
	public void onConnected(Bundle bundle) {
		if (!this.connected) {
			this.connected = true;
			
			Drive.DriveApi.newDriveContents(this.getApiClient())
					.setResultCallback(new ResultCallback<Result>() {
						@Override
						public void onResult(
								com.google.android.gms.common.api.Result result) {
							createNewDriveFile((DriveApi.DriveContentsResult) result);
						}
						
						
						public void createNewDriveFile(DriveApi.DriveContentsResult result) {
							if (!result.getStatus().isSuccess())
								Toast.makeText(getActivity(), R.string.preferences_error_creating_file, Toast.LENGTH_SHORT).show();
							else {
								MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
										.setTitle("brightpanel_db.bak")
										.setMimeType("application/bp.brightpanel.dbbkup")
										.build();
								
								// The empty contents only seed the new file; the database is
								// written later into whichever file the user saves.
								IntentSender intentSender = Drive.DriveApi
										.newCreateFileActivityBuilder()
										.setInitialMetadata(changeSet)
										.setInitialDriveContents(result.getDriveContents())
										.build(getApiClient());
								
								try {
									// The request code must match the check in
									// handleActivityResult, because the result is delivered
									// through the activity.
									getActivity().startIntentSenderForResult(intentSender, 2, null, 0, 0, 0);
								} catch (IntentSender.SendIntentException e) {
									Log.w("OSPreferences", "Unable to send intent", e);
									Toast.makeText(getActivity(), R.string.preferences_error_creating_file, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		}
	}
	
	@Override
	protected boolean handleActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Cancelled pickers and other request codes skip the dialog but still reach the base class
		// below.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			this.driveId = (DriveId) data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
			
			TypedValue typedValue = new TypedValue();
			this.getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
			
			new android.support.v7.app.AlertDialog.Builder(this.getActivity())
	    		.setIcon(typedValue.resourceId)
	    		.setTitle(R.string.preferences_export_database)
	    		.setMessage(R.string.are_you_sure_long_time)
	    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The work starts only on Yes; No just closes the dialog.
						DriveBackupTask.super.runTask();
					}
				})
				.setNegativeButton(R.string.no, null)
	    		.show();
		}
		
		return super.handleActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	protected Boolean runDriveWork(String... params) {
		final DriveFile file = Drive.DriveApi.getFile(this.getApiClient(), this.driveId);
		
		// await() blocks until Drive answers, so this must run off the main thread.
		DriveApi.DriveContentsResult cResult = file.open(this.getApiClient(), DriveFile.MODE_WRITE_ONLY, null).await();
		
		if (!cResult.getStatus().isSuccess()) {
			this.setErrorResource(R.string.preferences_error_creating_file);
			return false;	
		} else {
			DriveContents contents = cResult.getDriveContents();
			
			DatabaseHelper databaseHelper = null;
			
			try {
				databaseHelper = OpenHelperManager.getHelper(this.getActivity(), DatabaseHelper.class);
				
				// A positive return is kept as the error string resource, but the contents are
				// still committed and the outcome depends only on the commit.
				final int result = databaseHelper.backupDatabase(contents.getOutputStream());
				
				if (result > 0)
					this.setErrorResource(result);
			} finally {
				// Matches the getHelper above even when the backup throws.
				if (databaseHelper != null)
					OpenHelperManager.releaseHelper();
			}
			
			com.google.android.gms.common.api.Status result = contents.commit(this.getApiClient(), null).await();
			
			if (!result.getStatus().isSuccess()) {
				this.setErrorResource(R.string.preferences_error_creating_file);
				return false;
			} else
				return true;
		}
 	}
}
