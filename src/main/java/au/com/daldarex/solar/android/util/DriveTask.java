/*
 * Runs a Google Drive job in the background with a progress dialog, after an account is picked and
 * a GoogleApiClient connects. startDriveTask makes the task current and opens the account picker
 * under request 7. The host activity forwards results through dispatchActivityResult, which builds
 * and connects the client, and onConnected then executes the task. doInBackground waits for the
 * connection and calls the subclass's runDriveWork, and onTaskFinished disconnects. The static
 * helpers act only when the current ProgressAsyncTask is a DriveTask.
 */
package au.com.daldarex.solar.android.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.UiUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

public abstract class DriveTask extends ProgressAsyncTask implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private GoogleApiClient googleApiClient;
	private Activity activity;
	private Fragment fragment = null;
	private String accountName = null;
	/**
	 * Set in onPreExecute. Once it is true, runTask won't execute again, and the host's connect
	 * and disconnect requests are ignored.
	 */
	private boolean started = false;
	
	public DriveTask(Activity activity)
	{
		super(activity, true);
		this.activity = activity;
	}
	
	public DriveTask(Fragment fragment)
	{
		super(fragment.getActivity(), true);
		this.activity = fragment.getActivity();
		this.fragment = fragment;
	}
	
	@Override
	protected String getTaskName()
	{
		return "DriveTask";
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		// The cast holds because runTask passes a String[], which execute keeps as the params
		// array.
		return connectAndRun((String[])params);
	}
	
	protected GoogleApiClient getApiClient()
	{
		return googleApiClient;
	}
	
	protected Activity getActivity()
	{
		return activity;
	}
	
	@Override
	protected void onPreExecute()
	{
		started = true;
		super.onPreExecute();
	}
	
	/**
	 * Runs on the background thread. onConnected launches the task, so the client is usually
	 * connected already, and blockingConnect covers the case where it isn't. If it still can't
	 * connect, FALSE is returned and runDriveWork is not called.
	 */
	protected Boolean connectAndRun(String... params)
	{
		googleApiClient.blockingConnect();
		
		return googleApiClient.isConnected() != true ? Boolean.FALSE : runDriveWork(params);
	}
	
	protected abstract Boolean runDriveWork(String... params);
	
	@Override
	protected void onPostExecute(Object result)
	{
		onTaskFinished((Boolean)result);
	}
	
	@Override
	protected void onTaskFinished(Boolean result)
	{
		if (googleApiClient != null)
			googleApiClient.disconnect();
		
		super.onTaskFinished(result);
	}
	
	public static boolean startDriveTask(DriveTask googleDriveTask)
	{
		boolean result = true;
		
		// Returns false only when Play services are unavailable. Otherwise it returns true, even
		// when another task was still current and the new one wasn't started.
		if (!UiUtils.checkPlayServices(googleDriveTask.activity))
			result = false;
		else
		{
			// Any earlier DriveTask is cancelled first, and the new task is installed only if no
			// task is current afterwards.
			ProgressAsyncTask currentTask = getCurrent();
			if (currentTask != null && currentTask instanceof DriveTask)
			{
                try
				{
	                currentTask.cancel(true);
                }
                catch (Exception ex)
                {
                	ex.printStackTrace();
                }
			}
				
			if (getCurrent() == null)
			{
				setCurrent(googleDriveTask);
				googleDriveTask.startAccountPicker();
			}
		}
		
		return result;
	}
	
	private void startAccountPicker()
	{
        // The chosen account comes back through dispatchActivityResult with request code 7.
        Intent intent = UiUtils.getGoogleAccountIntent();
        if (fragment != null)
        	fragment.startActivityForResult(intent, 7);
        else
        	activity.startActivityForResult(intent, 7);
	}
	
    /**
     * Only dismisses the current DriveTask's dialog; it doesn't call cancel on the task.
     */
    public static void cancelTask()
	{
		ProgressAsyncTask currentTask = getCurrent();
		if (currentTask != null && currentTask instanceof DriveTask)
		{
			currentTask.dismissDialog();
		}
	}
	
    public static void attachActivity(Activity activity)
    {
		ProgressAsyncTask currentTask = getCurrent();
		if (currentTask != null && currentTask instanceof DriveTask)
		{
            currentTask.attachContext(activity);
		}
    }
    
    /**
     * For the host's lifecycle: reconnects the current DriveTask's client if an account has been
     * picked and the task hasn't begun executing.
     */
    public static void connectDriveTask()
    {
		ProgressAsyncTask currentTask = getCurrent();
		if (currentTask != null && currentTask instanceof DriveTask)
		{
			DriveTask task = (DriveTask)currentTask;
			task.connect();
		}
    }
    
    private void connect()
    {
    	if (!started)
    	{
            // The client is built lazily, and only once an account is known; before that the call
            // does nothing.
            if (googleApiClient == null && accountName != null)
            {
                // Create the API client and bind it to an instance variable.
                // We use this instance as the callback for connection and connection
                // failures.
                googleApiClient = new GoogleApiClient.Builder(activity).addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
                            .setAccountName(accountName).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this).build();
            }

            if (googleApiClient != null)
            {
                googleApiClient.connect();
            }
    	}
    }
    
    public static void disconnectDriveTask()
    {
		ProgressAsyncTask currentTask = getCurrent();
		if (currentTask != null && currentTask instanceof DriveTask)
		{
			DriveTask task = (DriveTask)currentTask;
			task.disconnect();
		}
    }
    
    /**
     * Skipped after the task starts, so a running job keeps its connection until onTaskFinished.
     */
    private void disconnect()
    {
    	if (googleApiClient != null && started != true)
    		googleApiClient.disconnect();
    }
	
	public static boolean dispatchActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
		ProgressAsyncTask currentTask = getCurrent();
		return currentTask != null && currentTask instanceof DriveTask ? 
			((DriveTask)currentTask).handleActivityResult(activity, requestCode, resultCode, data) : false;
    }
	
    /**
     * Request 7 is the account picker: the client is rebuilt for the chosen account and connected,
     * which leads to onConnected and execution. Request 8 is a connection-failure resolution, and
     * reconnecting retries with the existing client. Only the account case returns true; a
     * cancelled result leaves the task waiting.
     */
    protected boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
    	boolean result;
    	
    	if (requestCode == 7 && resultCode == Activity.RESULT_OK)
    	{    	
    		accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            // Create the API client for the chosen account
            googleApiClient =
                    new GoogleApiClient.Builder(activity).addApi(Drive.API)
                            .addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
                            .setAccountName(accountName).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this).build();

            googleApiClient.connect();
            result = true;
    	}
    	else if (requestCode == 8 && resultCode == Activity.RESULT_OK)
    	{
            googleApiClient.connect();
            result = false;
    	}
    	else
    		result = false;
    	
    	return result;
    }
    
    @Override
	public void onConnected(Bundle connectionHint)
	{
		Log.i("DriveTask", "GoogleApiClient connected");
		runTask();
	}

    protected void runTask()
    {
    	// Every successful connection ends here, and started stops a reconnect from executing the
    	// task a second time, which AsyncTask rejects.
    	if (!started)
    		execute(new String[0]);
    }
	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i("DriveTask", "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
        Log.i("DriveTask", "GoogleApiClient connection failed: " + result.toString());

        // Without a resolution, the Play services error dialog is shown and nothing retries. With
        // one, the resolution activity's result comes back as request 8.
        if (!result.hasResolution())
        {
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0);
        	dialog.show();
        	return;
        }

        try
        {
        	result.startResolutionForResult(activity, 8);
        }
        catch (IntentSender.SendIntentException e)
        {
            // Unable to resolve
            Log.e("OSPreferences", "Exception while starting resolution activity", e);
        }
	}
}
