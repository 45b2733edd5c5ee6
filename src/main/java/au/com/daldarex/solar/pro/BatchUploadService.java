/*
 * The service publishes itself in a static field while it lives, so refresh, called from anywhere,
 * can rebuild the notification with the current upload progress. Each start command puts the
 * service in the foreground under the same notification id, and refresh later replaces that
 * notification.
 */
package au.com.daldarex.solar.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.PVOutputBatchUploadTask;

/**
 * Foreground service that keeps the process alive while a PVOutput batch upload runs. Its ongoing
 * notification shows the progress of the current upload task.
 */
public class BatchUploadService extends Service {
    private static final int NOTIFICATION_ID = 4003;
    /**
     * volatile, so a value written on the main thread in onCreate or onDestroy is seen by threads
     * that call refresh.
     */
    private static volatile BatchUploadService running = null;

    /**
     * Shows the progress of the current upload in the notification, if the service runs.
     */
    public static void refresh(Context context) {
        // Read once into a local, so a concurrent onDestroy cannot null it between the check and
        // the use.
        BatchUploadService service = running;
        if (service != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, service.buildNotification());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        // Not restarted after the system kills it; it stays stopped until started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_data_out")
                .setContentTitle(getString(R.string.notif_batch_upload_title))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);
        ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
        if (task instanceof PVOutputBatchUploadTask) {
            PVOutputBatchUploadTask upload = (PVOutputBatchUploadTask) task;
            // The maximum is the day count and the progress is the days done; the bar stays
            // indeterminate until data has been received. With no upload task current, the
            // notification has no bar.
            builder.setProgress(upload.getTotalDays(), upload.getProgress(), !upload.isDataReceived());
        }
        return builder.build();
    }
}
