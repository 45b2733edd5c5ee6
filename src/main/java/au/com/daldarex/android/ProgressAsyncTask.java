package au.com.daldarex.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Date;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.solar.R;

/**
 * Represents an AsyncTask that tracks the progress using a progress dialog.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress,
        Result> {
    private final MenuItem menuItem;
    private boolean showDialog;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Only one task is tracked process-wide. It is set in onPreExecute, cleared on finish or
     * cancel, and a newer task overwrites it.
     */
    private static ProgressAsyncTask currentTask = null;
    /**
     * -1 means no resource. Any value of 0 or more is treated as a string resource id.
     */
    private int errorRes = -1;
    private int progress = 0;
    private boolean running = false;
    private String message;
    /**
     * Guards the dialog, running and currentTask across the callbacks below.
     */
    private final Object lock = new Object();
    private long startTime;

    @Override
    protected void onCancelled(Result value) {
        onTaskCancelled((Boolean) value);
    }

    @Override
    protected void onPostExecute(Result value) {
        onTaskFinished((Boolean) value);
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        onProgress(values);
    }

    /**
     * Create a new progress async task.
     * @param context the full activity context.
     */
    public ProgressAsyncTask(Context context) {
        this(context, true);
    }

    /**
     * Create a new progress async task.
     * @param context the full activity context.
     * @param showDialog shows a progress dialog if and only if true.
     */
    public ProgressAsyncTask(Context context, boolean showDialog) {
        // Progress dialog
        this.context = context;
        this.showDialog = showDialog;
        // The dialog cannot be cancelled or touched away, so it stays until the task dismisses it.
        if (showDialog) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            onCreateDialog(progressDialog);
        }

        // Always null in these constructors, so the menu item branches below never run for tasks
        // built here.
        this.menuItem = null;
    }

    public static void setCurrent(final ProgressAsyncTask value) {
        currentTask = value;
    }

    public static ProgressAsyncTask getCurrent() {
        return currentTask;
    }

    protected abstract String getTaskName();

    /**
     * Refreshes the progress dialog by calling
     * {@link #onCreateDialog(ProgressDialog)} again.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     */
    protected final void refreshDialog() {
        synchronized (lock) {
            if (progressDialog != null) {
                onCreateDialog(progressDialog);
            }
        }
    }

    /**
     * Performs configuration specific to {@link ProgressDialog}.
     * Does nothing by default.
     * @param progressDialog the progress dialog to configure.
     */
    protected void onCreateDialog(ProgressDialog progressDialog) {
    }

    /**
     * Shows the progress dialog, or the refresh action view if there is
     * no dialog.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     */
    @Override
    protected void onPreExecute() {
        // Used to time the task for analytics in onTaskFinished.
        startTime = new Date().getTime();

        synchronized (lock) {
            currentTask = this;
            running = true;

            if (progressDialog != null) {
                progressDialog.setMessage(context.getResources().getString(
                        R.string.please_wait));
                progressDialog.show();
            } else if (menuItem != null) {
                menuItem.setActionView(R.layout.actionbar_refresh_button);
            }
        }
    }

    /**
     * Sets the message to show if the task fails.
     * @param value the message to show if the task fails.
     */
    public void setMessage(String value) {
        message = value;
    }

    /**
     * Sets the error message resource id to display if the task failed.
     * @param value the error message resource id to display if the task
     * failed.
     */
    public void setErrorResource(int value) {
        errorRes = value;
    }

    /**
     * Called when the task is finished.
     * Displays a message if there was an error, hides the progress
     * dialog and tracks the elapsed time.
     * @param value true if the task was successful; false otherwise.
     */
    protected void onTaskFinished(Boolean value) {
        // An error resource takes priority over a message and replaces it, so analytics gets the
        // shown text. A blank message shows no toast.
        if (!value) {
            // Display error if not successfully completed

            // Set message to show
            if (errorRes >= 0) {
                message = context.getResources().getString(errorRes);
                Toast.makeText(context, errorRes,
                        Toast.LENGTH_SHORT).show();
            } else if (message != null && !message.trim().equals("")) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).
                        show();
            }
        }

        synchronized (lock) {
            currentTask = null;
            running = false;
            dismissDialog();
        }

        // Track
        long ellapsedTime = new Date().getTime() - startTime;
        // Elapsed time in milliseconds: a start of 1000 and an end of 3500 report 2500, labelled
        // success or failure.
        Analytics.trackTiming(getTaskName(), value ? "success" : "failure", message,
                ellapsedTime);
    }

    /**
     * Called when the task is cancelled.
     * Hides the progress dialog.
     * @param value the result of the task.
     */
    protected void onTaskCancelled(Boolean value) {
        synchronized (lock) {
            currentTask = null;
            running = false;
            dismissDialog();
        }

        // The base version forwards to the no-argument onCancelled.
        super.onCancelled((Result) value);
    }

    protected void onProgress(Progress... progress) {
        // Only the first value is used, so publishProgress needs at least one value.
        this.progress = (Integer) progress[0];
        updateProgress();
    }

    /**
     * Updates the progress dialog with the last reported progress.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     */
    protected final void updateProgress() {
        synchronized (lock) {
            if (progressDialog != null) {
                progressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Attaches or reattaches the context to the current task. If the task is
     * running and the progress dialog is missing, then it is shown.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     * @param value the activity context.
     */
    public void attachContext(Context value) {
        // The context is replaced outside the lock.
        this.context = value;

        synchronized (lock) {
            // A dialog is rebuilt only in dialog mode, while running and when none exists, for
            // example after detachDialog and then attachAndShow.
            if (menuItem == null && showDialog) {
                if (progressDialog == null && running) {
                    // Progress dialog
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    onCreateDialog(progressDialog);
                    progressDialog.setMessage(context.getResources().getString(
                            R.string.please_wait));

                    // updateProgress takes the lock again; Java monitors are reentrant, so this
                    // does not block.
                    if (progress > 0) {
                        updateProgress();
                    }

                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Stops showing the progress dialog and dismisses it if it is shown.
     */
    public void detachDialog() {
        synchronized (lock) {
            // No dialog is shown again until attachAndShow turns this back on.
            showDialog = false;

            // A dialog that is not showing is kept, not cleared.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Hides the progress dialog if it is shown, or otherwise removes the
     * refresh action view.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     */
    public void dismissDialog() {
        synchronized (lock) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            } else if (menuItem != null && menuItem.getActionView() != null) {
                menuItem.setActionView(null);
            }
        }
    }

    /**
     * Enables the progress dialog again and attaches the context.
     * This method is synchronised in order to prevent race conditions
     * from {@link #dismissDialog()} and {@link #attachContext(Context)}.
     * @param value the activity context.
     */
    public void attachAndShow(Context value) {
        synchronized (lock) {
            showDialog = true;
            // attachContext takes the same lock again, which is allowed because the monitor is
            // reentrant.
            attachContext(value);
        }
    }
}
