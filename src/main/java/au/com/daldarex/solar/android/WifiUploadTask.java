/*
 * Runs one upload pass on a background thread. It turns the latest live inverter reading into a
 * status, makes sure a network is connected, sends that status to PVOutput, then back-fills recent
 * statuses and daily outputs that PVOutput lacks. onPreExecute records the start time,
 * doInBackground delegates to uploadStatuses, and onPostExecute calls onUploadFinished.
 * onUploadFinished unregisters the scan receiver, releases the Wi-Fi lock if it was taken, and
 * releases the caller's data wake lock. The background thread and the scan receiver share the
 * networkConnected flag under lock. Results are reported as local entities_updated broadcasts
 * carrying the affected entities.
 */
package au.com.daldarex.solar.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.PvoOutputApi;
import au.com.daldarex.solar.InverterData;

import com.workplacesystems.utilsj.UtilsjException;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeSet;

/**
 * The single InverterHistory parameter supplies the live reading plus the stored statuses and
 * outputs. The Integer result is an HTTP status code, or a negative code for an early exit.
 */
public class WifiUploadTask extends AsyncTask<InverterHistory, Void, Integer> {

  private final OSApplication application;
  private final Intent intent;
  private final InverterEntity inverter;
  /**
   * Acted on only when it is an UploadSchedule.UploadType; other values are ignored.
   */
  private final Serializable reportFrequency;
  private final ConnectivityManager connectivityManager;
  private WifiManager.WifiLock wifiLock;
  private final WifiManager wifiManager;
  /**
   * Monitor shared with scanReceiver: it guards networkConnected and wakes the background thread
   * when the network connects.
   */
  private final Object lock = new Object();
  /**
   * Set on the background thread right after registering; onUploadFinished reads it to decide
   * whether to unregister.
   */
  private boolean receiverRegistered = false;
  /**
   * Tells onUploadFinished whether to release the reference-counted lock, which is acquired only
   * when Wi-Fi is enabled.
   */
  private boolean wifiLockHeld = false;
  private boolean networkConnected = false;
  /**
   * Stays -1 unless a live status upload was attempted; onUploadFinished uses it to split the
   * timing between the live and the incremental upload.
   */
  private long lastUploadTime = -1;
  private long statusesUploaded = 0;
  private long outputsUploaded = 0;
  /**
   * Set in onPreExecute. startDate is passed to applyStatusValues and startMillis is the base for
   * timing.
   */
  private Date startDate;
  private long startMillis;


  @Override
  protected Integer doInBackground(InverterHistory... params) {
    return uploadStatuses(params);
  }


  @Override
  protected void onPostExecute(Integer result) {
    onUploadFinished(result);
  }


  WifiUploadTask(OSApplication application, Intent intent, InverterEntity inverter,
                 Serializable reportFrequency) {
    this.application = application;
    this.intent = intent;
    this.inverter = inverter;
    this.reportFrequency = reportFrequency;
    this.connectivityManager = (ConnectivityManager) application.getSystemService(
      Context.CONNECTIVITY_SERVICE);
    this.wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
  }


  /**
   * Created lazily and reference counted, so each acquire must be matched by a release. This task
   * acquires it once in uploadStatuses and releases it once in onUploadFinished.
   */
  private synchronized WifiManager.WifiLock getWifiLock() {
    if (wifiLock == null) {
      WifiManager wm = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "OxleySolarLocalAutoUpload");
      wifiLock.setReferenceCounted(true);
    }
    return wifiLock;
  }


  /**
   * Checks the Wi-Fi network specifically, unlike the active-network checks in uploadStatuses,
   * which accept any connected network.
   */
  private boolean isWifiConnected() {
    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return (networkInfo != null && networkInfo.isConnected());
  }


  /**
   * Returns -3 for a missing inverter and -2 for a live reading without a timestamp. It returns -4
   * with no Wi-Fi and no other network, -5 when Wi-Fi never connects and -6 on any exception.
   * Otherwise it returns the live upload's status code, or HTTP_OK when there was no live status.
   * Later back-fill failures never change the returned code.
   */
  protected Integer uploadStatuses(InverterHistory... params) {
    InverterHistory inverterData= null;
    int statusCode;
    int rateLimitRemaining;
    PvoOutputApi.ApiResult result;

    try {
      inverterData = params[0];
      InverterData data = inverterData.getLiveSource();

      if (inverter == null) {
        Log.w("doInBackground", "Inverter entity is null");
        return -3;
      }

      StatusEntity addStatus = null;
      List<StatusEntity> addStatuses = new ArrayList<StatusEntity>();
      // Only a reading flagged with energy production becomes a live status; without one the task
      // still connects and back-fills.
      if (data != null && data.hasFlag(InverterData.DataFlag.EnergyProduction)) {
        if (data.getLastSeen() == null) {
          Log.w("doInBackground", "Inverter datetime is null");
          return -2;
        }
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(data.getLastSeen());
        // The timestamp is rounded to the inverter's status interval so the live status lines up
        // with the HH:mm slots used below; with a 5-minute interval it lands on a multiple of 5
        // minutes.
        AppUtils.roundCalendarField(gc, Calendar.MINUTE, inverter.getStatusInterval());
        addStatus = new StatusEntity(inverter, gc.getTime());
        addStatus.setLiveDayEnergy(data.getGridVoltage());
        addStatus.setLivePower(Math.round(data.getTotalAcPower() * 1000));
        addStatus.setLiveDeviceTemperature(data.getDerating());
        // The live voltage is the highest of the three AC phase voltages.
        addStatus.setLiveVoltage(Math.max(data.getAcVoltage(0), Math.max(data.getAcVoltage(1), data.getAcVoltage(2))));
        addStatus.setLivePdc0(Math.round(data.getDcPower(0) * 1000));
        addStatus.setLivePdc1(Math.round(data.getDcPower(1) * 1000));
        addStatus.setLiveUdc0(data.getDcVoltage(0));
        addStatus.setLiveUdc1(data.getDcVoltage(1));
        addStatus.setLiveIdc0(data.getDcCurrent(0));
        addStatus.setLiveIdc1(data.getDcCurrent(1));
        addStatus.setLivePac0(Math.round(data.getAcPower(0) * 1000));
        addStatus.setLivePac1(Math.round(data.getAcPower(1) * 1000));
        addStatus.setLivePac2(Math.round(data.getAcPower(2) * 1000));
        addStatus.setLiveUac0(data.getAcVoltage(0));
        addStatus.setLiveUac1(data.getAcVoltage(1));
        addStatus.setLiveUac2(data.getAcVoltage(2));
        addStatus.setLiveIac0(data.getAcCurrent(0));
        addStatus.setLiveIac1(data.getAcCurrent(1));
        addStatus.setLiveIac2(data.getAcCurrent(2));
        addStatus.setLiveGridFreq(data.getTotalEnergy());
        addStatus.setLiveBatChaStt(data.getOperationTime());
        addStatus.setLiveBatTmpVal(data.getEnergyDay());
        addStatus.setLiveBatVol(data.getEnergyMonth());
        addStatus.setLiveBatAmp(data.getEnergyYear());
        addStatus.addSource(DataSource.Live);
        addStatuses.add(addStatus);

        // The live status is broadcast before any network work, so listeners receive it even if
        // the upload never happens; the wake lock is acquired for the intent before it is sent.
        InverterHistory inverterHistory = new InverterHistory(inverter, null);
        inverterHistory.addStatuses(addStatuses);

        Intent updateIntent = new Intent("entities_updated");
        updateIntent.putExtra("inverter_data", inverterHistory);
        updateIntent.putExtra("inverter_entity", inverter);
        InverterConnection.acquireWakeLock(application, updateIntent,
          "database_data_wake_lock_id");
        LocalBroadcastManager.getInstance(application).sendBroadcast(updateIntent);
      }

      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      // Uploading needs Wi-Fi to be enabled or some other network to be connected; having neither
      // gives -4.
      if (!wifiManager.isWifiEnabled() && (networkInfo == null || !networkInfo.isConnected())) {
        Log.i("doInBackground", "Wi-Fi disabled and no other network connection available.");
        return -4;
      }

      // With Wi-Fi disabled, the connected network is used as it is and no Wi-Fi lock is taken.
      // networkInfo cannot be null here because of the check above.
      if (!wifiManager.isWifiEnabled()) {
        Log.i("doInBackground", "Wi-Fi disabled. Using network connection: " +
          networkInfo.toString());
      } else {
        // Wi-Fi sleep is disabled and the lock is taken before checking the connection, so Wi-Fi
        // stays up for the whole upload; onUploadFinished undoes both.
        application.disableWifiSleep();
        getWifiLock().acquire();
        wifiLockHeld = true;

        if (isWifiConnected()) {
          Log.i("doInBackground", "Wi-Fi connected and available.");
        } else {
          // The receiver is registered before startScan so no scan result or connection change is
          // missed.
          final IntentFilter filter = new IntentFilter();
          filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
          filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
          application.registerReceiver(scanReceiver, filter);
          receiverRegistered = true;

          Log.i("doInBackground", "Wi-Fi not connected. Starting scan.");
          wifiManager.startScan();

          // The flag is tested inside the monitor, so a connection signalled before the wait
          // begins is not lost. Otherwise the thread waits at most 30 seconds, and an interrupt
          // just ends the wait early.
          synchronized (lock) {
            if (!networkConnected) {
              try {
                lock.wait(30000);
              } catch (InterruptedException e) {
                // Ignore
              }
            }
          }

          // After the wait, any connected active network is accepted, not only Wi-Fi.
          networkInfo = connectivityManager.getActiveNetworkInfo();
          if (networkInfo == null || !networkInfo.isConnected()) {
            Log.i("doInBackground", "Wi-Fi still not connected. " +
              "Won't attempt upload to pvoutput.org.");
            return -5;
          }
          Log.i("doInBackground", "Wi-Fi connected. Attempting upload to pvoutput.org.");

          try {
            // The 5-second pause after a fresh connection comes before the first request; an
            // interrupt just shortens it.
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            // Ignore
          }
        }
      }

      // The live upload time is recorded whether or not the upload succeeds. On HTTP 200 the
      // status is flagged uploaded and broadcast again.
      if (addStatus != null) {
        result = PvoOutputApi.addStatus(application, inverter, addStatus);
        statusCode = result.statusCode;
        rateLimitRemaining = result.rateLimitRemaining;
        lastUploadTime = new Date().getTime();

        if (statusCode == HttpURLConnection.HTTP_OK) {
          addStatus.setUploaded(true);
          addStatuses = new ArrayList<StatusEntity>();
          addStatuses.add(addStatus);
          InverterHistory inverterHistory = new InverterHistory(inverter, null);
          inverterHistory.addStatuses(addStatuses);
          Intent updateIntent = new Intent("entities_updated");
          updateIntent.putExtra("inverter_data", inverterHistory);
          updateIntent.putExtra("inverter_entity", inverter);
          InverterConnection.acquireWakeLock(application, updateIntent,
            "database_data_wake_lock_id");
          LocalBroadcastManager.getInstance(application).sendBroadcast(updateIntent);
        }
      } else {
        // Without a live status, a system info request is made only to learn the remaining rate
        // limit, and the return code defaults to HTTP_OK.
        result = PvoOutputApi.getSystemInfoFor(application, inverter);
        statusCode = HttpURLConnection.HTTP_OK;
        rateLimitRemaining = result.rateLimitRemaining;
      }

      // Perform an incremental upload of recent data.
      boolean isDonationMode = application.isDonationModeFor(inverter);
      // Back-filling needs stored statuses, a known location for the inverter and enough rate
      // limit: more than 200 remaining requests in donation mode, more than 40 otherwise.
      if (!inverterData.getStatusMap().isEmpty() &&
        InverterConnection.getInstance().hasLocation(inverter) &&
        rateLimitRemaining > (isDonationMode ? 200 : 40)) {
        Log.i("doInBackground", "Starting incremental upload.");

        DateFormat outputQueryFormat = new SimpleDateFormat("yyyyMMdd");
        DateFormat statusQueryFormat = new SimpleDateFormat("HH:mm");
        Iterator<Date> outputKeyIterator = inverterData.getOutputMap().keySet().iterator();
        // The first key of the output map is the oldest day to look back to. With no outputs, both
        // calendars sit at about the current time and the period loop finds nothing to upload.
        Date earliestDate = outputKeyIterator.hasNext() ? outputKeyIterator.next() : null;
        GregorianCalendar earliestOutputDay = new GregorianCalendar();
        if (addStatus != null) {
          earliestOutputDay.setTime(addStatus.getDateTime());
        }
        GregorianCalendar pvoutputEarliestDate = new GregorianCalendar();
        if (earliestDate != null) {
          pvoutputEarliestDate.setTime(earliestDate);
          Log.i("doInBackground", "earliestDate: " + earliestDate.toString());
        }
        List<StatusEntity> uploadStatuses = new ArrayList<StatusEntity>(
          inverterData.getStatusMap().values());
        // A live status that just uploaded is removed from the candidates if present, so it is not
        // queried again.
        if (addStatus != null && addStatus.isUploaded()) {
          uploadStatuses.remove(addStatus);
        }

        // Find all statuses which haven't been uploaded.
        List<String> statusDays = new ArrayList<String>();
        Map<String, Map<String, StatusEntity>> statusQueries =
          new HashMap<String, Map<String, StatusEntity>>();
        // Candidates are inverter or live statuses not yet uploaded whose minute is a multiple of
        // the interval and that fall in daytime. With a 5-minute interval, 14:35 qualifies (35 % 5
        // == 0) and 14:37 does not. They are grouped by yyyyMMdd day and tagged "yyyyMMdd HH:mm";
        // statusDays keeps the days in first-seen order.
        for (StatusEntity status : uploadStatuses) {
          if ((status.isDataSource(DataSource.Inverter) ||
            status.isDataSource(DataSource.Live)) && !status.isUploaded()) {
            GregorianCalendar statusTime = new GregorianCalendar();
            statusTime.setTime(status.getDateTime());
            if (statusTime.get(Calendar.MINUTE) % inverter.getStatusInterval() == 0 &&
              InverterConnection.getInstance().isDaytime(statusTime, inverter)) {
              String statusDay = outputQueryFormat.format(status.getDateTime());
              Map<String, StatusEntity> statusQuery;
              if (statusQueries.containsKey(statusDay)) {
                statusQuery = statusQueries.get(statusDay);
              } else {
                statusDays.add(statusDay);
                statusQuery = new HashMap<String, StatusEntity>();
                statusQueries.put(statusDay, statusQuery);
              }
              String statusTag = statusDay + " "
                + statusQueryFormat.format(status.getDateTime());
              statusQuery.put(statusTag, status);
            }
          }
        }
        Log.i("doInBackground", String.valueOf(statusQueries.size()) +
          " days of statuses to be uploaded.");

        // Outputs still to upload, held in reverse of their natural order; that order drives both
        // the batching and the cutoff below.
        TreeSet<OutputEntity> remainingUploadOutputs =
          new TreeSet<OutputEntity>(Collections.reverseOrder());
        Map<String, OutputEntity> outputQueries = new HashMap<String, OutputEntity>();
        List<OutputEntity> uploadedOutputs = new ArrayList<OutputEntity>();
        GregorianCalendar endPeriod = (GregorianCalendar) earliestOutputDay.clone();
        // Walks back from the live status time, or now, towards the oldest stored output in
        // inclusive windows of 49 days, or 149 in donation mode, clamping the last window. Going
        // back from day 200 to day 120 gives 151–200 then 120–151, so a boundary day appears in
        // both.
        while (endPeriod.after(pvoutputEarliestDate)) {
          GregorianCalendar beginPeriod = (GregorianCalendar) endPeriod.clone();
          endPeriod.add(Calendar.DAY_OF_YEAR, isDonationMode ? -149 : -49);
          if (endPeriod.before(pvoutputEarliestDate)) {
            endPeriod = pvoutputEarliestDate;
          }

          NavigableMap<Date, OutputEntity> outputMap =
            inverterData.getOutputMap().subMap(endPeriod.getTime(), true,
              beginPeriod.getTime(), true);

          // Gather the outputs of this period which haven't been uploaded.
          Map<String, OutputEntity> periodOutputs = new HashMap<String, OutputEntity>();
          for (OutputEntity output : outputMap.values()) {
            if (!output.isUploaded() && output.isDataSource(DataSource.Inverter)) {
              periodOutputs.put(outputQueryFormat.format(output.getDate()), output);
            }
          }
          // A window with nothing local to upload costs no request.
          if (periodOutputs.isEmpty()) {
            continue;
          }

          result = PvoOutputApi.getOutputs(application,
            inverter, endPeriod, beginPeriod);
          rateLimitRemaining = result.rateLimitRemaining;

          // A 400 reply is not treated as a failure. A real failure, or fewer than 20 remaining
          // requests, ends the whole task with the live status code.
          if (result.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            result.failed = false;
          }
          if (result.failed || rateLimitRemaining < 20) {
            return statusCode;
          }

          // Outputs which PVOutput already has with at least the local energy
          // are marked as uploaded instead of being uploaded again.
          remainingUploadOutputs.removeAll(periodOutputs.values());
          // Removing before adding makes a boundary day seen in two windows hold this window's
          // object in the set.
          remainingUploadOutputs.addAll(periodOutputs.values());
          if (result.values != null && !result.values.isEmpty()) {
            for (String value : result.values) {
              // Field 0 is the yyyyMMdd day and field 1 the energy; unparsable energy counts as 0.
              // The local day energy is multiplied by 1000 and rounded: a local 12.345 gives
              // 12345. PVOutput's 12400 then marks the day uploaded, while 12000 leaves it queued.
              String[] split = value.split(",");
              if (periodOutputs.containsKey(split[0])) {
                OutputEntity output = periodOutputs.get(split[0]);
                long pvoutputEnergy = 0;
                try {
                  pvoutputEnergy = Long.parseLong(split[1]);
                } catch (NumberFormatException e) {
                  // Ignore.
                }
                long outputEnergy = Math.round(output.getDayEnergy() * 1000.0);
                if (outputEnergy <= pvoutputEnergy) {
                  remainingUploadOutputs.remove(output);
                  periodOutputs.remove(split[0]);
                  // The flags are set on a clone, which goes into uploadedOutputs for the
                  // broadcast.
                  output = (OutputEntity) output.clone();
                  output.setUploaded(true);
                  output.setModified(true);
                  uploadedOutputs.add(output);
                }
              }
            }
          }

          // outputQueries keeps, by day, the outputs still needing upload across all windows;
          // scanning stops once 30 outputs, or 100 in donation mode, are pending.
          outputQueries.putAll(periodOutputs);
          if ((!isDonationMode && remainingUploadOutputs.size() >= 30) ||
            (isDonationMode && remainingUploadOutputs.size() >= 100)) {
            break;
          }
        }

        // Find statuses which haven't been uploaded.
        // Fetch the corresponding statuses from pvoutput.org.
        List<StatusEntity> uploadedStatuses = new ArrayList<StatusEntity>();
        if (!statusQueries.isEmpty()) {
          StringBuilder batchLog = new StringBuilder();
          List<StatusEntity> batchStatuses = new ArrayList<StatusEntity>();
          // One fetch is made per day in statusDays order. Statuses are batched across days, so a
          // batch can mix days.
          for (String statusDay : statusDays) {
            result = PvoOutputApi.fetchStatus(application, inverter, statusDay);
            rateLimitRemaining = result.rateLimitRemaining;

            if (result.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
              result.failed = false;
            }
            // A 400 reply counts as not failed, but its values are ignored, so every candidate for
            // that day goes on to upload.
            if (!result.failed && (result.statusCode != HttpURLConnection.HTTP_BAD_REQUEST) &&
              result.values != null) {
              // Statuses for which applyStatusValues() returns false are dropped
              // from the upload and marked as uploaded.
              for (String value : result.values) {
                String[] split = value.split(",");
                // Fields 0 and 1 rebuild the same "yyyyMMdd HH:mm" tag that keys statusQueries, so
                // a returned line matches the local status for that slot.
                String statusTag = split[0] + " " + split[1];
                StatusEntity status = statusQueries.get(statusDay).get(statusTag);
                if (status != null) {
                  status = (StatusEntity) status.clone();
                  if (!PvoOutputApi.applyStatusValues(inverter, status, startDate, split)) {
                    statusQueries.get(statusDay).remove(statusTag);
                    status.setUploaded(true);
                    uploadedStatuses.add(status);
                  }
                }
              }
            }

            if (!result.failed && !statusQueries.get(statusDay).isEmpty()) {
              // Sort this day's statuses in reverse order.
              TreeSet<StatusEntity> sortedStatuses =
                new TreeSet<StatusEntity>(Collections.reverseOrder());
              sortedStatuses.addAll(statusQueries.get(statusDay).values());

              // Remove this day's output from the outputs still to be uploaded.
              OutputEntity outputEntity = outputQueries.get(statusDay);
              if (outputEntity != null) {
                remainingUploadOutputs.remove(outputEntity);
              }

              // Upload the statuses in batches.
              for (StatusEntity status : sortedStatuses) {
                String statusQuery = PvoOutputApi.buildStatusQuery(application, inverter,
                  status, true);
                if (batchLog.length() > 0) {
                  batchLog.append(";");
                }
                batchStatuses.add(status);
                batchLog.append(statusQuery);

                // A batch is sent once it holds 30 statuses, or 100 in donation mode; on HTTP 200
                // clones are flagged uploaded and counted. A failed send stops this day's loop.
                // Fewer than 20 remaining requests also stops it, keeping the unsent batch, which
                // the checks below then skip.
                if ((!isDonationMode && (batchStatuses.size() >= 30)) ||
                  (isDonationMode && (batchStatuses.size() >= 100))) {
                  result = PvoOutputApi.addBatchStatus(application, inverter, batchLog.toString());
                  rateLimitRemaining = result.rateLimitRemaining;
                  if (!result.failed) {
                    if (result.statusCode == HttpURLConnection.HTTP_OK) {
                      for (StatusEntity uploadedStatus : batchStatuses) {
                        uploadedStatus = (StatusEntity) uploadedStatus.clone();
                        uploadedStatus.setUploaded(true);
                        uploadedStatuses.add(uploadedStatus);
                        statusesUploaded++;
                      }
                    }
                  } else {
                    break;
                  }

                  if (rateLimitRemaining < 20) {
                    break;
                  } else {
                    batchLog = new StringBuilder();
                    batchStatuses.clear();
                  }
                }
              }
            }

            // Result here may come from the day's fetch or from the last batch send; either a
            // failure or a low rate limit ends the per-day loop.
            if (result.failed || rateLimitRemaining < 20) {
              break;
            }
          }

          // A partial batch is sent only if the last request did not fail and at least 20 requests
          // remain.
          if (!result.failed && (rateLimitRemaining >= 20)) {
            if (batchStatuses.size() > 0) {
              result = PvoOutputApi.addBatchStatus(application, inverter, batchLog.toString());
              rateLimitRemaining = result.rateLimitRemaining;
              if (result.statusCode == HttpURLConnection.HTTP_OK) {
                for (StatusEntity uploadedStatus : batchStatuses) {
                  uploadedStatus = (StatusEntity) uploadedStatus.clone();
                  uploadedStatus.setUploaded(true);
                  uploadedStatuses.add(uploadedStatus);
                  statusesUploaded++;
                }
              }
            }
          }
        }
        Log.i("doInBackground", String.valueOf(remainingUploadOutputs.size()) +
          " days of outputs to be uploaded.");

        // Upload corresponding outputs to PVOutput.
        if (!remainingUploadOutputs.isEmpty() && !result.failed && (rateLimitRemaining >= 20)) {
          StringBuilder batchLog = new StringBuilder();
          List<OutputEntity> batchOutputs = new ArrayList<OutputEntity>();
          // Outputs are taken in the set's reverse order into batches of 30, or 100 in donation
          // mode.
          for (OutputEntity outputEntity : remainingUploadOutputs) {
            String outputQuery = PvoOutputApi.buildOutputQuery(application, inverter,
              outputEntity, true);
            if (batchLog.length() > 0) {
              batchLog.append(";");
            }
            batchOutputs.add(outputEntity);
            batchLog.append(outputQuery);

            // The loop ends after the first full batch is sent. A successful batch is cleared, so
            // the send below skips it; a batch that did not succeed stays and is sent once more
            // below.
            if ((!isDonationMode && (batchOutputs.size() >= 30)) ||
              (isDonationMode && (batchOutputs.size() >= 100))) {
              PvoOutputApi.ApiResult outputResult =
                PvoOutputApi.addBatchOutput(application, inverter, batchLog.toString());
              if (!outputResult.failed && outputResult.statusCode == HttpURLConnection.HTTP_OK) {
                for (OutputEntity uploadedOutput : batchOutputs) {
                  uploadedOutput = (OutputEntity) uploadedOutput.clone();
                  uploadedOutput.setUploaded(true);
                  uploadedOutputs.add(uploadedOutput);
                  outputsUploaded++;
                }
                batchLog = new StringBuilder();
                batchOutputs.clear();
              }
              break;
            }
          }

          // Sends outputs that never filled a batch, or a full batch that did not succeed above.
          if (batchOutputs.size() > 0) {
            PvoOutputApi.ApiResult outputResult =
              PvoOutputApi.addBatchOutput(application, inverter, batchLog.toString());
            if (outputResult.statusCode == HttpURLConnection.HTTP_OK) {
              for (OutputEntity uploadedOutput : batchOutputs) {
                uploadedOutput = (OutputEntity) uploadedOutput.clone();
                uploadedOutput.setUploaded(true);
                uploadedOutputs.add(uploadedOutput);
                outputsUploaded++;
              }
            }
          }
        }

        // One broadcast carries the uploaded clones of statuses and outputs, with a wake lock
        // acquired for that intent.
        if (!uploadedStatuses.isEmpty() || !uploadedOutputs.isEmpty()) {
          InverterHistory uploadedHistory = new InverterHistory(inverter, null);
          uploadedHistory.addStatuses(uploadedStatuses);
          uploadedHistory.addOutputs(uploadedOutputs);
          Intent updateIntent = new Intent("entities_updated");
          updateIntent.putExtra("inverter_data", uploadedHistory);
          updateIntent.putExtra("inverter_entity", inverter);
          InverterConnection.acquireWakeLock(application, updateIntent,
            "database_data_wake_lock_id");
          LocalBroadcastManager.getInstance(application).sendBroadcast(updateIntent);
        }
      }

      // Reached only when no earlier step returned; it checks for the weekly, three-daily or daily
      // schedule with the daily auto-upload preference on.
      if (reportFrequency != null && reportFrequency instanceof UploadSchedule.UploadType) {
        UploadSchedule.UploadType uploadType = (UploadSchedule.UploadType) reportFrequency;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
          application);
        boolean autoUpload = sharedPreferences.getBoolean("os.report_daily_auto_upload", false);
        if (autoUpload && (uploadType == UploadSchedule.UploadType.WEEKLY ||
          uploadType == UploadSchedule.UploadType.THREE_DAILY ||
          uploadType == UploadSchedule.UploadType.DAILY)) {
          new UtilsjException("Daily auto-upload error report");
        }
      }
    } catch (Exception e) {
      new UtilsjException(e);
      // Any exception ends the pass with -6; onPostExecute still runs, so the cleanup in
      // onUploadFinished still happens.
      return -6;
    }

    return statusCode;
  }


  /**
   * Runs on the main thread before doInBackground, so startDate and startMillis are set before the
   * background thread reads them.
   */
  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    startDate = new Date();
    startMillis = startDate.getTime();
  }


  /**
   * Called from onPostExecute on the main thread.
   */
  protected void onUploadFinished(Integer result) {
    if (receiverRegistered) {
      application.unregisterReceiver(scanReceiver);
    }

    // Live timing runs from the start to the live upload, or to now if none was attempted.
    // Incremental timing, sent only after a live upload, runs from that upload to now. A start at
    // 0 ms, a live upload at 4000 ms and a finish at 9000 ms report 4000 and 5000.
    long duration = lastUploadTime >= 0 ? lastUploadTime - startMillis :
      new Date().getTime() - startMillis;
    Analytics.trackTiming(application.getBrandName(), "uploadlive", "status: " + result, duration);

    if (lastUploadTime >= 0) {
      duration = new Date().getTime() - lastUploadTime;
      Analytics.trackTiming(application.getBrandName(), "incrementalupload",
        "statuses uploaded: " + statusesUploaded + ", outputs uploaded: " + outputsUploaded,
        duration);
    }

    // The lock is released only if uploadStatuses took it, and Wi-Fi sleep is restored only if the
    // application allows it.
    if (wifiLockHeld) {
      getWifiLock().release();
      if (application.allowWifiSleep()) {
        application.restoreWifiSleep();
      }
    }

    // Releases the data wake lock tied to the intent that started this task.
    InverterConnection.releaseDataWakeLock(intent);
  }


  // Signals when the network connects and, after a scan, enables configured
  // networks that were found and reconnects to them.
  private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    // Remembers the SSIDs already enabled during this task, so later scans do not enable them
    // again or trigger another reconnect.
    private final Map<String, Integer> networkIdsBySsid = new HashMap<String, Integer>();

    @Override
    public void onReceive(Context c, Intent intent) {
      final String action = intent.getAction();

      // A connected state sets networkConnected and wakes uploadStatuses if it is waiting in
      // lock.wait.
      if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo.isConnected()) {
          Log.i("onReceive", "Network connected: " + networkInfo.toString());
          synchronized(lock) {
            networkConnected = true;
            lock.notifyAll();
          }
        }
      } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
        boolean performScanner = false;
        Log.i("onReceive", "Wi-Fi scan complete.");

        // Acts only while Wi-Fi is still not connected.
        if (!isWifiConnected()) {
          List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
          if (networks == null) {
            Log.i("onReceive", "No configured Wi-Fi networks found.");
            return;
          }

          Map<String, Integer> ssidMap = new HashMap<String, Integer>();
          for (WifiConfiguration wc : networks) {
            // Configured SSIDs are stored with quotes stripped so they match the bare SSIDs in
            // scan results.
            ssidMap.put(wc.SSID.replaceAll("\"", ""), wc.networkId);
          }

          List<ScanResult> results = wifiManager.getScanResults();
          if (results == null) {
            Log.i("onReceive", "No scan results received.");
            return;
          }

          for (ScanResult wr : results) {
            Integer networkId = ssidMap.get(wr.SSID);
            if (networkId != null && !networkIdsBySsid.containsKey(wr.SSID)) {
              performScanner = true;
              ssidMap.remove(wr.SSID);
              networkIdsBySsid.put(wr.SSID, networkId);
              // Passing false enables this network without disabling the others. The SSID leaves
              // ssidMap, so duplicate scan entries are handled once.
              wifiManager.enableNetwork(networkId, false);
            }
          }
        }

        // Reassociation and reconnect happen once per scan, and only when a newly enabled network
        // was found.
        if (performScanner) {
          Log.i("onReceive", "Wi-Fi match found. Reassociating and reconnecting.");
          wifiManager.reassociate();
          wifiManager.reconnect();
        }
      }
    }
  };
}
