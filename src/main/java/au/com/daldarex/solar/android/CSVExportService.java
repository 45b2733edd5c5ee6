/*
 * Foreground service that runs while a CSV export is under way. On start it takes a wake lock
 * keyed to the start intent and shows an ongoing notification that opens AppActivity. On destroy
 * it releases that lock using the same intent and id. onBind returns null, so the service can only
 * be started, not bound.
 */
package au.com.daldarex.solar.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.AppActivity;

public class CSVExportService extends Service {
    private Intent intent;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is kept because onDestroy needs the same intent and id to release the wake
        // lock.
        this.intent = intent;
        InverterConnection.acquireWakeLock(this, this.intent, "csv_export_headless_wake_lock_id");
        startForeground(4004, buildNotification(this));
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    private static Notification buildNotification(final Context context) {
        final Resources resources = context.getResources();
        final Intent startIntent = new Intent(context, AppActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 for the same
        // intent before creating this one.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Builder(context, "channel_data_out")
                .setContentIntent(contentIntent)
                .setContentTitle(resources.getString(R.string.notif_csv_export_title))
                .setContentText(resources.getString(R.string.notif_csv_export_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (this.intent != null) {
            InverterConnection.releaseWakeLockById(this.intent, "csv_export_headless_wake_lock_id");
        }
        super.onDestroy();
    }
}
