/*
 * Exports inverter CSV to a new Google Drive file in stages. When the API client connects, it
 * creates new Drive contents once and launches Drive's create-file activity for a CSV file. A
 * successful result with request code 2 stores the chosen DriveId and starts the background work.
 * runDriveWork opens that file write-only, runs a CsvExportTask's export synchronously into it,
 * and commits. onTaskFinished passes the result on to that CsvExportTask so it can clean up.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.DriveTask;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.util.GregorianCalendar;

public class DriveExportTask extends DriveTask {
	private final InverterEntity inverter;
	private final GregorianCalendar fromDate;
	private final GregorianCalendar toDate;
	private final boolean runInBackground;
	private final Fragment fragment2;
	private DriveId driveId;
	private CsvExportTask exportTask;
	/**
	 * Stops repeated onConnected calls from launching the file picker more than once.
	 */
	private boolean started3 = false;
	
	@Override
	protected void onPostExecute(Object result) {
		onTaskFinished((Boolean)result);
	}
	
	public DriveExportTask(Fragment fragment, InverterEntity inverter, GregorianCalendar fromDate, GregorianCalendar toDate, boolean runInBackground) {
		super(fragment);
		this.fragment2 = fragment;
		this.inverter = inverter;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.runInBackground = runInBackground;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (!started3) {
			started3 = true;
			Drive.DriveApi.newDriveContents(getApiClient())
				.setResultCallback(
					new ResultCallback() {
						@Override
						public void onResult(com.google.android.gms.common.api.Result result) {
							handleContents((DriveApi.DriveContentsResult)result);
						}
						
						public void handleContents(DriveApi.DriveContentsResult driveApi) {
							// On failure only a toast is shown, and the task never starts.
							if (!driveApi.getStatus().isSuccess()) {
								Toast.makeText(getActivity(), R.string.create_export_file_failed, Toast.LENGTH_SHORT).show(); ;
							} else {	
								MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
										.setTitle("oxley_solar_export.csv")
										.setMimeType("text/csv")
										.build();
							
								IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder()
										.setInitialMetadata(changeSet)
										.setInitialDriveContents(driveApi.getDriveContents())
										.build(getApiClient());
								
								try {
									// Request code 2 must match the check in handleActivityResult.
									fragment2.startIntentSenderForResult(intentSender, 2, null, 0, 0, 0, null);
								} catch (IntentSender.SendIntentException e) {
									Log.w("OSPreferences", "Unable to send intent", e);
									Toast.makeText(getActivity(), R.string.create_export_file_failed, Toast.LENGTH_SHORT).show();
								}
							} 
						}
					});
		}
	}
	
	@Override
	protected boolean handleActivityResult(Activity act, int requestCode,
			int resultCode, Intent data) {
		// A cancelled picker leaves driveId unset and starts no work. Either way the result is
		// still passed to the superclass.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			driveId = (DriveId) data.getParcelableExtra("response_drive_id");
			super.runTask();			
		}
		return super.handleActivityResult(act, requestCode, resultCode, data);
	}
	
	@Override
	protected Boolean runDriveWork(String... params) {
		
		// await() blocks, so this must run on the background thread doing the drive work.
		DriveApi.DriveContentsResult contentsResult = 
				Drive.DriveApi.getFile(getApiClient(), driveId)
					.open(getApiClient(), DriveFile.MODE_WRITE_ONLY, null)
					.await();
		
		if (!contentsResult.getStatus().isSuccess()) {
			this.setErrorResource(R.string.create_export_file_failed);
		    return false;
		}
		
		Boolean exportSuccess;
		DriveContents driveContents = contentsResult.getDriveContents(); 

		// Runs with the Drive constructor, so no service is started and the rows go straight into
		// these contents.
		exportTask = new CsvExportTask(getActivity(), inverter, driveContents, fromDate, toDate, runInBackground);
		exportSuccess = exportTask.exportInBackground((String[])null);
		
		if (!exportSuccess) {
			this.setErrorResource(R.string.create_export_file_failed);
			return false;
		}
		
		// Commits only after a successful export, so a failed export is never saved to Drive.
		com.google.android.gms.common.api.Status driveResult = driveContents.commit(getApiClient(), null).await();
		if (!driveResult.getStatus().isSuccess()) {
			this.setErrorResource(R.string.create_export_file_failed);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onTaskFinished(Boolean result) {
		super.onTaskFinished(result);
		// exportTask is null when opening the file failed before an export was created.
		if (exportTask != null) {
		    exportTask.onTaskFinished(result);
		}
	}

}
