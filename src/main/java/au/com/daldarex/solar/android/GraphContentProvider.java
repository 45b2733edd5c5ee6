/*
 * Renders an inverter history graph to a PNG and serves it through the content provider interface,
 * for both metadata queries and file opens. Each request URI names the graph kind by path, and the
 * date range, optional title prefix and inverter ids by query parameters. renderGraph looks up the
 * inverters, queues dataListener with the inverter connection, and blocks until dataReceiver has
 * aggregated the broadcast results into cardDataStore. It then builds the card share text into the
 * graph, draws it onto a fixed-size bitmap and writes it to one cache file. Asking again for the
 * last rendered URI reuses that file without fetching again.
 */
package au.com.daldarex.solar.android;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.graph.DualGraphPanel;
import au.com.daldarex.solar.android.graph.TooltipGraph;

import com.androidplot.xy.XYPlot;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class GraphContentProvider extends ContentProvider {

    // projection if a projection array is not defined
    private static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Maps graph/hourly through graph/yearly to codes 1 to 5; any other path gives NO_MATCH, which
     * none of the switches below handle.
     */
    private UriMatcher uriMatcher;
    public String authority;
    public Uri baseUri;

    /**
     * Set only after a render has written its PNG, so a render that fails is attempted again on
     * the next request.
     */
    private Uri lastRenderedUri;
    /**
     * Copy of the app's display metrics taken at creation; renderGraph overwrites the shared
     * metrics for its fixed density and restores them from this copy when it finishes, even on
     * failure.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Monitor the rendering thread waits on until dataReceiver sets dataComplete.
     */
    private final Object dataLock = new Object();
    private boolean dataComplete = false;
    /**
     * Set once an update for this render's own action arrives, on the main thread like the
     * completion it gates.
     */
    private boolean dataAnswered = false;
    //data to be displayed
    private final InverterAggregator cardDataStore = new InverterAggregator();

    // The shared data
    private volatile String titlePrefix;

    /**
     * Written by renderGraph before the action is queued and read back by dataListener, possibly
     * on another thread, hence volatile.
     */
    private volatile List<InverterEntity> inverterEntities;
    /**
     * startDate and endDate keep the parsed query times for the share text, while startCalendar
     * and endCalendar are clones shifted by the inverter's time difference and handed to
     * dataListener as the fetch range.
     */
    private volatile GregorianCalendar startDate;
    private volatile GregorianCalendar endDate;

    /**
     * Set at the start of each render so dataListener's getters pick the archive type and range
     * for the same graph kind.
     */
    private volatile Uri currentUri;
    private volatile GregorianCalendar startCalendar;
    private volatile GregorianCalendar endCalendar;

    @Override
    public boolean onCreate() {
        // Uri.EMPTY never equals a graph URI, so the first request always renders.
        this.lastRenderedUri = Uri.EMPTY;
        this.displayMetrics = new DisplayMetrics();
        this.displayMetrics.setTo(getContext().getResources().getDisplayMetrics());

        this.authority = ProviderAuthority.getAuthority(getContext());

        this.baseUri = ProviderAuthority.getBaseUri(getContext());

        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.uriMatcher.addURI(authority, "graph/hourly", 1);
        this.uriMatcher.addURI(authority, "graph/daily", 2);
        this.uriMatcher.addURI(authority, "graph/weekly", 3);
        this.uriMatcher.addURI(authority, "graph/monthly", 4);
        this.uriMatcher.addURI(authority, "graph/yearly", 5);

        return true;
    }

    /**
     * Describes the fetch that renderGraph queues: which inverters, which archive over which
     * range, and from which sources; execute does nothing, so results arrive only through the
     * broadcasts dataReceiver handles.
     */
    private final InverterConnection.DataListener dataListener = new InverterConnection.DataListener() {


        @Override
        protected GregorianCalendar getDayArchiveStart(final InverterEntity i) {
            // Only the hourly graph (code 1) asks for day archive data; every other code returns
            // null here and takes the month archive range instead.
            switch (uriMatcher.match(currentUri)) {
                case 1: return startCalendar;
            }
            return null;
        }

        @Override
        protected GregorianCalendar getDayArchiveEnd(final InverterEntity i) {
            switch (uriMatcher.match(currentUri)) {
                case 1: return endCalendar;
            }
            return null;
        }

        @Override
        protected GregorianCalendar getMonthArchiveStart(final InverterEntity i) {
            // Daily, weekly, monthly and yearly graphs all share one month archive range; hourly
            // and unmatched URIs get null.
            switch (uriMatcher.match(currentUri)) {
                case 2:
                case 3:
                case 4:
                case 5:
                    return startCalendar;
            }
            return null;
        }

        @Override
        protected GregorianCalendar getMonthArchiveEnd(final InverterEntity i) {
            switch (uriMatcher.match(currentUri)) {
                case 2:
                case 3:
                case 4:
                case 5:
                    return endCalendar;
            }
            return null;
        }

        @Override
        public GregorianCalendar getScheduledTime() {
            return null;
        }

        @Override
        public Collection<InverterEntity> getInverters() {
            return inverterEntities;
        }

        @Override
        public Collection<InverterData.DataFlag> getDataTypes() {
            switch (uriMatcher.match(currentUri)) {
                // Code 1 requests DayArchiveData; any other code, including NO_MATCH, falls
                // through to MonthArchiveData.
                case 1: return Arrays.asList(InverterData.DataFlag.DayArchiveData);
            }
            return Arrays.asList(InverterData.DataFlag.MonthArchiveData);
        }

        @Override
        public Collection<InverterData.DataFlag> getOptionalDataTypes() {
            return Arrays.asList(InverterData.DataFlag.EnergyProduction);
        }

        @Override
        public Collection<ActionSource> getSources() {
            return Arrays.asList(ActionSource.Inverter, ActionSource.PVOutput, ActionSource
                    .Local);
        }

        @Override
        public void execute() {
        }
    };

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only updates tagged with this listener's id are aggregated. The completion carries no
            // id, so it wakes the waiting render only once this listener's action was answered.
            final int id = intent.getIntExtra("inverter_data_updated_id", -1);
            if (intent.getAction().equals("inverter_data_updated")
                    && id == dataListener.getId()) {
                dataAnswered = true;
                final InverterHistory history = (InverterHistory) intent.getSerializableExtra
                        ("inverter_data");
                final boolean success = intent.getBooleanExtra("inverter_data_success",
                        false);
                final InverterEntity inverter = (InverterEntity) intent.getSerializableExtra
                        ("inverter_entity");

                // A failed update carries no history, so there is nothing to aggregate.
                if (history != null) {
                    // Updates from every inverter in the request accumulate into the one store,
                    // which renderGraph clears before queueing.
                    cardDataStore.register(inverter, history, success);
                    cardDataStore.addStatuses(inverter, history.getStatusMap());
                    cardDataStore.addOutputs(inverter, history.getOutputMap());
                }
            }
            // A completion that arrives before any update for this listener is ignored, so the
            // render keeps waiting; setting the flag and notifying under the lock lets the wait
            // loop in renderGraph see it and exit.
            if (intent.getAction().equals("inverter_data_complete") && dataAnswered) {
                synchronized (dataLock) {
                    dataComplete = true;
                    dataLock.notifyAll();
                }
            }
        }
    };

    private static volatile int requestCounter = 0;

    /**
     * Returns the value before incrementing, so the first id handed out is 0, then 1, and so on.
     */
    public static int nextRequestId() {
        return requestCounter++;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // if not specified then the columns defined in the projection array are used
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }

        // One-row cursor describing the rendered file, with columns in the caller's projection
        // order.
        final MatrixCursor cursor = new MatrixCursor(projection, 1);

        final Date now = new Date();
        File file;
        try {
            file = renderGraph(uri);
        } catch (Exception ex) {
            // If rendering fails for any reason, the caller gets the columns with no rows rather
            // than an exception.
            return cursor;
        }

        final MatrixCursor.RowBuilder builder = cursor.newRow();
        // Every projected column gets exactly one value, null for unknown names, so the row width
        // always matches the projection.
        for (final String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                builder.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                builder.add(file.length());
            } else if (MediaStore.MediaColumns.DATA.equals(column)) {
                builder.add(file.getAbsolutePath());
            } else if (MediaStore.MediaColumns.TITLE.equals(column)) {
                builder.add(file.getName());
            } else if (MediaStore.MediaColumns.DATE_ADDED.equals(column)) {
                // Seconds since the epoch, taken at query time for both added and modified,
                // whether the file was just rendered or reused.
                builder.add(now.getTime() / 1000);
            } else if (MediaStore.MediaColumns.DATE_MODIFIED.equals(column)) {
                builder.add(now.getTime() / 1000);
            } else if (MediaStore.MediaColumns.MIME_TYPE.equals(column)) {
                builder.add("image/png");
            } else if (MediaStore.MediaColumns._ID.equals(column)) {
                // Requires an integer id query parameter whenever the _ID column is projected.
                builder.add(Integer.parseInt(uri.getQueryParameter("id")));
            } else {
                builder.add(null);
            }
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getType(Uri uri) {
        // NO_MATCH is -1, so only the five graph paths report image/png and anything else gets
        // null.
        return uriMatcher.match(uri) >= 0 ? "image/png" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        try {
            // The requested mode is not consulted; the file is always opened read-only, and any
            // render failure, including parse or database errors, reaches the caller as
            // FileNotFoundException carrying the original message.
            file = renderGraph(uri);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception ex) {
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    private String getTitlePrefix(final Uri uri) {
        // Checking the parameter names first lets a URI without a prefix yield null.
        if (uri.getQueryParameterNames().contains("titlePrefix")) {
            return uri.getQueryParameter("titlePrefix");
        } else {
            return null;
        }
    }

    private GregorianCalendar getStartDate(final Uri uri) throws ParseException {
        return parseDate(uri, "startDate");
    }

    private GregorianCalendar getEndDate(final Uri uri) throws ParseException {
        return parseDate(uri, "endDate");
    }

    /**
     * Expects seventeen digits: four for the year, two each for month, day, hour, minute and
     * second, then three for milliseconds, read in the default time zone; a missing or malformed
     * value throws and fails the whole render.
     */
    private GregorianCalendar parseDate(final Uri uri, final String attribute) throws ParseException {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        final Date date = sdf.parse(uri.getQueryParameter(attribute));
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        return calendar;
    }

    /**
     * For example inverterCount=2 reads inverterId_0 and inverterId_1, in that order; a missing or
     * non-numeric value throws.
     */
    private List<Integer> getInverterIds(final Uri uri) throws ParseException {
        final int inverterCount = Integer.parseInt(uri.getQueryParameter("inverterCount"));
        final List<Integer> inverterIds = new ArrayList<>();
        for (int i = 0; i < inverterCount; i++) {
            inverterIds.add(Integer.parseInt(uri.getQueryParameter("inverterId_" + i)));
        }

        return inverterIds;
    }

    private File renderGraph(final Uri uri) throws SQLException, FileNotFoundException, ParseException {
        final File cacheFile;

        //if the image at the given uri was the last file that was requested then return a cached version
        if (lastRenderedUri.compareTo(uri) == 0) {
            cacheFile = new File(getContext().getCacheDir(), "graph.png");
        } else {
            try {

                // Must be set before the action is queued, since dataListener reads it to choose
                // what to fetch.
                currentUri = uri;
                // Fixed size so every shared image has the same dimensions whatever the device
                // screen.
                final int width = 1024;
                final int height = 768;

                //create bitmap of consistent size
                final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas c = new Canvas(b);
                final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

                titlePrefix = getTitlePrefix(uri);
                startDate = getStartDate(uri);
                // Cloned so the time difference shift below leaves startDate, used for the share
                // text, unchanged.
                startCalendar = (GregorianCalendar) startDate.clone();
                endDate = getEndDate(uri);
                endCalendar = (GregorianCalendar) endDate.clone();
                final List<Integer> inverterIds = getInverterIds(uri);

                // Overwrites the app's shared display metrics so the inflated layouts and plots
                // measure as if on a 1024 by 768 screen at density 2 (320 dpi); the finally block
                // at the end puts the saved copy back.
                final android.util.DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                dm.densityDpi = 320;
                dm.density = 2;
                dm.scaledDensity = 2;
                dm.heightPixels = height;
                dm.widthPixels = width;
                dm.xdpi = 320;
                dm.ydpi = 320;

                TooltipGraph graph = null;
                // Each graph kind inflates its own card layout off screen and wraps its chart
                // views; hourly combines two plots in one panel.
                switch (uriMatcher.match(uri)) {
                    case 1:
                        final View hourlyCardGraph =
                                layoutInflater.inflate(R.layout.hourly_card_inner_content, null, false);
                        final XYPlot chart1 = (XYPlot) hourlyCardGraph.findViewById(R.id.chart);
                        final XYPlot chart2 = (XYPlot) hourlyCardGraph.findViewById(R.id.chart2);
                        graph = new DualGraphPanel(chart1, chart2);
                        break;
                    case 2:
                        final View dailyCardGraph =
                                layoutInflater.inflate(R.layout.daily_card_inner_content, null, false);
                        final XYPlot dailyChart = (XYPlot) dailyCardGraph.findViewById(R.id.chart);
                        graph = new au.com.daldarex.solar.android.graph.DailyGraph(dailyChart);
                        break;
                    case 3:
                        final View weeklyCardGraph =
                                layoutInflater.inflate(R.layout.weekly_card_inner_content, null, false);
                        final XYPlot weeklyChart = (XYPlot) weeklyCardGraph.findViewById(R.id.chart);
                        graph = new au.com.daldarex.solar.android.graph.WeeklyGraph(weeklyChart);
                        break;
                    case 4:
                        final View monthlyCardGraph =
                                layoutInflater.inflate(R.layout.monthly_card_inner_content, null, false);
                        final XYPlot monthlyChart = (XYPlot) monthlyCardGraph.findViewById(R.id.chart);
                        graph =  new au.com.daldarex.solar.android.graph.MonthPlot(monthlyChart);
                        break;
                    case 5:
                        final View yearlyCardGraph =
                                layoutInflater.inflate(R.layout.yearly_card_inner_content, null, false);
                        final XYPlot yearlyChart = (XYPlot) yearlyCardGraph.findViewById(R.id.chart);
                        graph = new au.com.daldarex.solar.android.graph.YearlyGraph(yearlyChart);
                        break;
                }

                DatabaseHelper databaseHelper = null;
                inverterEntities = new ArrayList<>();
                try {
                    // The helper is acquired once and released in finally; ids are looked up in
                    // URI order, so inverterId_0 ends up at index 0.
                    databaseHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
                    final Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();

                    for (int inverterId : inverterIds) {
                        inverterEntities.add(inverterEntityDao.queryForId(inverterId));
                    }
                } finally {
                    if (databaseHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                // The first inverter's time settings apply to the whole render, so the URI must
                // name at least one inverter.
                InverterEntity inverter = inverterEntities.get(0);

                if (!inverter.isUseInverterTime()) {
                    // For example a time difference of 3600000 ms moves both ends of the fetch
                    // range one hour earlier.
                    startCalendar.setTimeInMillis(startCalendar.getTimeInMillis() - inverter.getTimeDifference());
                    endCalendar.setTimeInMillis(endCalendar.getTimeInMillis() - inverter.getTimeDifference());
                }

                // Reset before the receiver is registered and the action queued, so flags or data
                // left by an earlier render cannot end or pollute this one.
                dataComplete = false;
                dataAnswered = false;
                cardDataStore.clear();
                try {
                    final IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("inverter_data_updated");
                    intentFilter.addAction("inverter_data_complete");

                    // Registered before queueing so no broadcast for this action can arrive
                    // unheard.
                    LocalBroadcastManager.getInstance(getContext())
                            .registerReceiver(dataReceiver, intentFilter);

                    InverterConnection.getInstance().queueAction(dataListener);

                    synchronized (dataLock) {
                        // Looping on the flag covers spurious wakeups and ignored interrupts;
                        // there is no timeout, so the render blocks until this action's completion
                        // arrives.
                        while (!dataComplete) {
                            try {
                                dataLock.wait();
                            } catch (InterruptedException ex) {
                                //ignore
                            }
                        }
                    }
                } finally {
                    // Unregistered even when queueing or waiting fails, so later renders do not
                    // get a second registration.
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dataReceiver);
                }

                // Each card builder fills the graph from the aggregated data, taking the unshifted
                // startDate together with the inverter's time settings; only the weekly card also
                // takes endDate.
                switch (uriMatcher.match(uri)) {
                    case 1: au.com.daldarex.solar.android.cards.HourlyCard.buildShareText(getContext(), cardDataStore,
                            graph, titlePrefix, startDate,
                            inverter
                            .isUseInverterTime(), inverter.getTimeDifference());
                        break;
                    case 2: au.com.daldarex.solar.android.cards.DailyCard.buildShareText(getContext(), cardDataStore, graph,
                            titlePrefix, startDate, inverter.isUseInverterTime(),
                            inverter.getTimeDifference());
                        break;
                    case 3: au.com.daldarex.solar.android.cards.WeeklyCard.buildShareText(getContext(), cardDataStore, graph,
                            titlePrefix, startDate, endDate, inverter.isUseInverterTime(),
                            inverter.getTimeDifference());
                        break;
                    case 4: au.com.daldarex.solar.android.cards.MonthlyCard.buildShareText(getContext(), cardDataStore, graph,
                            titlePrefix, startDate, inverter.isUseInverterTime(),
                            inverter.getTimeDifference());
                        break;
                    case 5: au.com.daldarex.solar.android.cards.YearlyCard.buildYearlySummary(getContext(), cardDataStore,
                            graph, titlePrefix, startDate, inverter.isUseInverterTime(),
                            inverter.getTimeDifference());
                        break;
                }

                // The card background colour is resolved from the app theme and painted first so
                // the graph is drawn over an opaque background.
                final TypedValue tv = new TypedValue();
                final Resources.Theme theme = au.com.daldarex.android.util.UiUtils.createTheme(getContext());
                theme.resolveAttribute(R.attr.card_bkgrnd, tv, true);

                c.drawColor(ContextCompat.getColor(getContext(), tv.resourceId));
                graph.draw2(c, width, height);

                // One fixed file name, so each new render overwrites the previous image.
                cacheFile = new File(getContext().getCacheDir(), "graph.png");
                final FileOutputStream os = new FileOutputStream(cacheFile);
                try {
                    b.compress(Bitmap.CompressFormat.PNG, 95, os);
                } finally {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        // A failed close is reported as FileNotFoundException so it fits the
                        // method's declared exceptions.
                        throw new FileNotFoundException(ex.getMessage());
                    }
                }
                // Readable by all users, not only the owner, so a client opening the path from the
                // _data column can read it.
                cacheFile.setReadable(true, false);
                b.recycle();
                // Recorded only after the PNG is fully written, so a partial render is never
                // reused.
                lastRenderedUri = uri;
            } finally {
                // Runs on success and on every failure, so the app's display metrics never keep
                // the render's fixed density.
                getContext().getResources().getDisplayMetrics().setTo(displayMetrics);
            }
        }

        return cacheFile;
    }
}
