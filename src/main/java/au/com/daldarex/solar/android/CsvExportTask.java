/*
 * Exports archived inverter data as CSV, either to a content Uri with a service and progress
 * dialog, or to Drive contents with no service. exportInBackground first registers a local
 * broadcast receiver, then queues an InverterAction with InverterConnection, then blocks on lock
 * until the receiver delivers the broadcast carrying that action's id. It then writes one row per
 * status entry (day mode) or per daily output entry (month mode). onTaskFinished stops the service
 * and releases the data wake lock tied to the received broadcast.
 */
package au.com.daldarex.solar.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;

import com.google.android.gms.drive.DriveContents;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CsvExportTask extends ProgressAsyncTask {
	private final OSApplication app;
	private final boolean dayMode;
	private final DriveContents driveContents;
	private final GregorianCalendar fromDate;
	private final InverterEntity inverter;
	private final GregorianCalendar toDate;
	private final Intent serviceIntent;
	private final Uri uri;
	private Activity activity;
	/**
	 * Written by the receiver and read by the background thread, both only while holding lock.
	 */
	private boolean dataReceived = false;
	private boolean dataSuccess = false;
	private final Object lock = new Object();

	/**
	 * Deserialized from the matching broadcast. It stays null if that broadcast carried no
	 * history.
	 */
	private InverterHistory inverterData = null;
	/**
	 * Kept so onTaskFinished can release the wake lock tied to this broadcast.
	 */
	private Intent inverterIntent;

	
	@Override
	protected Object doInBackground(Object[] params) {
		return exportInBackground();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onTaskFinished((Boolean)result);
	}

	
	
	/**
	 * With useService, starts CSVExportService and attaches the progress dialog immediately.
	 * Otherwise serviceIntent stays null, so onTaskFinished stops no service.
	 */
	private CsvExportTask(Activity activity, InverterEntity inverter, Uri uri, 
			DriveContents driveContents,
			GregorianCalendar fromDate,
			GregorianCalendar toDate, 
			boolean dayMode, 
			boolean useService) {
		super(activity, useService);
		this.activity = activity;
		this.inverter = inverter;
		this.uri = uri;
		this.driveContents = driveContents;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.dayMode = dayMode;
		this.app = (OSApplication) activity.getApplicationContext();
		if (useService) {
			this.serviceIntent = new Intent(activity, CSVExportService.class);
			// Android 8.0 and later require startForegroundService to start a service from the app
			// in this situation.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				activity.startForegroundService(serviceIntent);
			} else {
				activity.startService(serviceIntent);
			}
			attachAndShow(activity);		
		} else {
			serviceIntent = null;
		}
	}
	
	public CsvExportTask(Activity activity, InverterEntity inverter, Uri uri,
			GregorianCalendar fromDate, GregorianCalendar toDate,
			boolean dayMode) {
		this(activity, inverter, uri, null, fromDate, toDate, dayMode, true);
	}
	
	/**
	 * Drive exports run without a service, and DriveExportTask calls exportInBackground directly.
	 */
	public CsvExportTask(Activity activity, InverterEntity inverter, DriveContents driveContents,
			GregorianCalendar fromDate,GregorianCalendar toDate,boolean dayMode) {
		this(activity, inverter, null, driveContents, fromDate, toDate, dayMode, false);
	}
	
	@Override
	protected String getTaskName() {
		return "CSVExportTask";
	}
	
	@Override
	protected void onCreateDialog(ProgressDialog dialog) {
		super.onCreateDialog(dialog);
		if (activity != null) {
			// The extra button is added only when an activity is attached. It calls detachDialog.
			dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.hide), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					detachDialog();
				}
			});
		}
	}
	
	/**
	 * Updates both this task's activity reference and the superclass context.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
		super.attachContext(activity);
	}
	
	/**
	 * Asks for exactly one archive type: in day mode only the day range is non-null, in month mode
	 * only the month range.
	 */
	private final InverterConnection.InverterAction connectionCallback = new InverterConnection.InverterAction() {

		@Override
		protected GregorianCalendar getDayArchiveStart(InverterEntity inverter) {
			if (!dayMode) {
				return null;
			}
			// Start five minutes before the first day
			GregorianCalendar ret = (GregorianCalendar) fromDate.clone();
			// Example: fromDate 5 March 09:00 is floored to 5 March 00:00, then moved to 4 March
			// 23:55.
			AppUtils.floorCalendarField(ret, Calendar.DAY_OF_YEAR, 1);
			ret.add(Calendar.MINUTE, -5);
			return ret;
		}

		@Override
		protected GregorianCalendar getDayArchiveEnd(InverterEntity inverter) {
			if (!dayMode) {
				return null;
			}
			GregorianCalendar ret = midnightAfterToDate();
			// Example: toDate 5 March gives 6 March 00:00 minus 1 ms, which is 5 March
			// 23:59:59.999.
			ret.add(Calendar.MILLISECOND, -1);
			return ret;
		}

		/** The midnight that ends toDate's day: 5 March 09:00 gives 6 March 00:00. */
		private GregorianCalendar midnightAfterToDate() {
			GregorianCalendar ret = (GregorianCalendar) toDate.clone();
			AppUtils.floorCalendarField(ret, Calendar.DAY_OF_YEAR, 1);
			ret.add(Calendar.DAY_OF_YEAR, 1);
			return ret;
		}

		@Override
		protected GregorianCalendar getMonthArchiveStart(InverterEntity inverter) {
			if (dayMode) {
				return null;
			}
			return fromDate;
		}

		@Override
		protected GregorianCalendar getMonthArchiveEnd(InverterEntity inverter) {
			if (dayMode) {
				return null;
			}
			// Runs to the midnight after toDate: a day's total is read from the meter at the
			// midnight that ends it, and keyed at that day's last millisecond.
			return midnightAfterToDate();
		}

		@Override
		public synchronized GregorianCalendar getScheduledTime() {
			return null;
		}

		@Override
		public Collection<InverterEntity> getInverters() {
			// A null inverter gives an empty collection rather than a list holding null.
			return (inverter == null ? new ArrayList<InverterEntity>() : Arrays.asList(new InverterEntity[]{inverter}));
		}
		
		@Override
		public Collection<DataFlag> getDataTypes() {
			return dayMode ? Arrays.asList(new DataFlag[]{DataFlag.DayArchiveData}) : Arrays.asList(new DataFlag[]{DataFlag.MonthArchiveData});
		}

		@Override
		public Collection<ActionSource> getSources() {
			return Arrays.asList(new ActionSource[]{ActionSource.Inverter, ActionSource.PVOutput, ActionSource.Local});
		}
		
		@Override
		protected boolean reportsConnectionTraces() {
			return true;
		}
		
		@Override
		protected boolean needsWakeLock() {
			return true;
		}

		@Override
		public void execute() {
			
		}
	};
	
	/**
	 * The params are unused. Returns false if no successful data arrived or if any write step
	 * throws, setting an error resource either way. Returns true only after every row has been
	 * written.
	 */
	protected Boolean exportInBackground(String... params) {		
		com.opencsv.CSVWriter csvWriter = null;
		ParcelFileDescriptor outputFile = null;
		// The receiver is registered before the action is queued, so a fast reply cannot arrive
		// unseen.
		LocalBroadcastManager.getInstance(app).registerReceiver(dataReceiver, new IntentFilter("inverter_data_updated"));
		Log.i("CSVExportTask", "Starting inverter connection");
		
		InverterConnection.getInstance().queueAction(connectionCallback);
		Log.i("CSVExportTask", "waitForInverterData");
		waitForInverterData();
		Log.i("CSVExportTask", "waitForInverterData complete");
		if (!dataSuccess || inverterData == null) {
			setErrorResource(R.string.connection_error);
			return false;
		}
		
		try {
			if (uri != null) {
				outputFile = activity.getContentResolver().openFileDescriptor(uri, "w");
				FileDescriptor fd = outputFile.getFileDescriptor();
				csvWriter = new com.opencsv.CSVWriter(new FileWriter(fd));
			} else if (driveContents != null) {
				OutputStream fd = driveContents.getOutputStream();
				csvWriter = new com.opencsv.CSVWriter(new OutputStreamWriter(fd));
			} else {
				// Thrown inside the try, so it is reported as create_export_file_failed.
				throw new IllegalStateException("DriveContents and uri are null");
			}
			
			String[] header;
			String[] line;
			if (dayMode) {
				header = new String[]{"Date", "Time", "Power (W)", "Energy (Wh)"};
				line = new String[4];
			} else {
				header = new String[]{"Date", "Energy (Wh)"};
				line = new String[2];
			}
			
			csvWriter.writeNext(header, false);
			
			if (dayMode) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				for (StatusEntity e: inverterData.getStatusMap().values()) {
					line[0] = dateFormat.format(e.getDateTime());
					line[1] = timeFormat.format(e.getDateTime());
					// Power is taken from live values first, then inverter values, and otherwise
					// PVOutput values. Energy uses the same order.
					if (e.isDataSource(DataSource.Live)) {
						line[2] = String.valueOf(e.getLivePower());					
					} else if (e.isDataSource(DataSource.Inverter)) {
						line[2] = String.valueOf(e.getPower());
					} else {
						line[2] = String.valueOf(e.getPvoPower());						
					}
					if (e.isDataSource(DataSource.Live)) {
						// Energy is multiplied by 1000 to fit the Wh header and printed with no
						// decimals in US locale. For example, 12.3456 becomes "12346".
						line[3] = String.format(Locale.US, "%.0f", e.getLiveDayEnergy() * 1000.0);
					} else if (e.isDataSource(DataSource.Inverter)) {
						line[3] = String.format(Locale.US, "%.0f", e.getDayEnergy() * 1000.0);
					} else {
						line[3] = String.format(Locale.US, "%.0f", e.getPvoDayEnergy() * 1000.0);
					}
					csvWriter.writeNext(line, false);
				}						
			} else {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				for (OutputEntity o: inverterData.getOutputMap().values()) {
					line[0] = dateFormat.format(o.getDate());
					// Daily energy comes from the inverter if that source is flagged, otherwise
					// from PVOutput.
					if (o.isDataSource(DataSource.Inverter)) {
						line[1] = String.format(Locale.US, "%.0f", o.getDayEnergy() * 1000.0);
					} else {
						line[1] = String.format(Locale.US, "%.0f", o.getPvoDayEnergy() * 1000.0);
					}
					csvWriter.writeNext(line, false);
				}
			}
			return true;
		} catch (Exception e) {
			setErrorResource(R.string.create_export_file_failed);
			new com.workplacesystems.utilsj.UtilsjException(e);
			return false;
		} finally {
			// Closing the writer flushes buffered rows, and it is closed before the file
			// descriptor.
			if (csvWriter != null) {
				try {
					csvWriter.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
			if (outputFile != null) {
				try {
					outputFile.close();		
				} catch (IOException e) {
					// Nothing to do
				}
			}
		}		
	}

	/**
	 * The service stop and wake-lock release sit in finally, so they run even if the superclass
	 * handler throws.
	 */
	@Override
	protected void onTaskFinished(Boolean result) {
		try {
			super.onTaskFinished(result);
		} finally {
			if (serviceIntent != null) {
				activity.stopService(serviceIntent);
			}
			InverterConnection.releaseDataWakeLock(inverterIntent);
		}
		
		Log.i("CSVExportTask", "Completed CSV export");
 
	}
	
	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing id defaults to -1.
			int id = intent.getIntExtra("inverter_data_updated_id", -1);

			// Only the broadcast for this task's own action is accepted. The receiver then
			// unregisters itself, so later broadcasts are ignored.
			if (intent.getAction().equals("inverter_data_updated") && id == connectionCallback.getId()) {
				synchronized (lock) {
					inverterIntent = intent;
					inverterData = (InverterHistory) intent.getSerializableExtra("inverter_data");
					dataSuccess = intent.getBooleanExtra("inverter_data_success", false);
					dataReceived = true;
					lock.notifyAll();
				}
				LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
			}
		}
	};
	
	/**
	 * There is no timeout: the background thread stays blocked until the matching broadcast sets
	 * dataReceived.
	 */
	private void waitForInverterData() {
		synchronized (lock) {
			while(!dataReceived) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Keep waiting for the data broadcast
				}
			}
		}
	}

}
