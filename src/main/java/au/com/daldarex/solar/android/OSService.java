/*
 * Runs as a foreground service with an ongoing notification that opens AppActivity, and tells
 * OSApplication when it is created and destroyed. While it is alive it listens to the default
 * shared preferences. Whenever the application reports the keep-database-open setting, it holds
 * its own DatabaseHelper reference so the database stays open. onDestroy undoes each step of
 * onCreate.
 */
package au.com.daldarex.solar.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.AppActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class OSService extends Service
implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Non-null exactly while this service holds its own OpenHelperManager reference; the null
	 * checks stop it from being taken or released twice.
	 */
	private DatabaseHelper databaseHelper = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null; 
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final OSApplication application = (OSApplication) getApplication();
		application.onServiceCreated();
		
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		if (application.isKeepDbOpen())
			this.databaseHelper = OpenHelperManager.getHelper(
					this.getBaseContext(), DatabaseHelper.class);
	}

	@Override
	public void onDestroy() {
		OSApplication application = (OSApplication) this.getApplication();
		
		application.onServiceDestroyed();

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

		application.releaseDatabaseHelper();

		if (this.databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			this.databaseHelper = null;
		}

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Resources r = getResources();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, AppActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Notification notification = new NotificationCompat.Builder(this, "channel_data_out")
				.setContentIntent(pendingIntent)
				.setContentTitle(
						r.getString(R.string.notif_auto_upload_title))
				.setContentText(r.getString(R.string.notif_auto_upload_text))
				.setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build();

		// Promotes the service with the ongoing notification on every start command; START_STICKY
		// asks the system to restart it after it is killed.
		startForeground(4002, notification);

		return START_STICKY;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		OSApplication application = (OSApplication) this.getApplication();
		
		// The helper is taken or released only when the setting disagrees with the current field,
		// so repeated changes keep OpenHelperManager's count balanced.
		if (key.equals("os.keep_db_open")) {
			if (application.isKeepDbOpen() && this.databaseHelper == null)
				this.databaseHelper = OpenHelperManager.getHelper(
						this.getBaseContext(), DatabaseHelper.class);
			else if (!application.isKeepDbOpen() && this.databaseHelper != null) {
				OpenHelperManager.releaseHelper();
				this.databaseHelper = null;
			}
		}
	}
}
