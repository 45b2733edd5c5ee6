/*
 * Drives a swipeable pager of inverter data pages and keeps a load state for each page of each
 * selected inverter in step with inverter fetches. Page index i appears at pager position
 * pageCount - (i + 1), so index 0 is the last position; the adapter, the menu actions and the date
 * picker all convert through that formula. loadPagesAround creates states around the viewed page,
 * and updatePagerState grows pageCount as the user drags and starts refreshNow while new states
 * are still loading. loadData queues the connection's action, and the local broadcast receiver
 * feeds each result back through onInverterDataResult. That method marks states OK or FAILED,
 * hands data to subclasses through loadState, and may shrink the page count in markLoadedFrom.
 */
package au.com.daldarex.solar.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout.LayoutParams;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.Toast;

import au.com.daldarex.android.BaseActivity;
import au.com.daldarex.android.BaseFragment;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.CircleSwipeRefreshLayout;
import au.com.daldarex.android.util.PermissionUtils;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.InverterHistory;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.CardSlideAnimationAdapter;
import au.com.daldarex.solar.android.util.SavedStateFragmentPagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Subclasses supply the state type C, how states are created and filled (createState, loadState),
 * page binding, the date-to-index mapping and the connection to fetch with; this class owns the
 * paging, refresh and permission flow around them.
 */
public abstract class AbstractFragment<C extends AbstractFragment.PageState> extends BaseFragment
    implements SwipeRefreshLayout.OnRefreshListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Used only when building the multi-line debug text in PageState and the state dump logged by
	 * updatePagerState.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Null until onCreateView binds the layout, so callers such as onSaveInstanceState and
	 * onOptionsItemSelected check it first.
	 */
	@BindView(R.id.ViewFlipper)
	ViewPager pager;
	/**
	 * Taken from the hosting AppActivity in onViewCreated and nulled in onDestroyView; each
	 * refresh update checks for null, so updates that arrive without a view only change the flag.
	 */
	protected CircleSwipeRefreshLayout swipeRefresh = null;

    
    /**
     * Synchronized list; loadData swaps its contents for fresh database copies while holding the
     * list lock, and the same lock guards the initial fill in onCreate.
     */
    private final List<InverterEntity> selectedInverters = Collections.synchronizedList(new ArrayList<InverterEntity>());
    /**
     * Read from the selectedSpinnerItem argument, defaulting to 0; only exposed to subclasses.
     */
    private int spinnerItem;
    /**
     * Per-inverter cache of the current time shifted by the inverter's time difference, filled
     * lazily by getEntityCalendar and cleared by each loadData, so a new fetch works from a new
     * now.
     */
    private final Map<InverterEntity, GregorianCalendar> startCalendars = Collections.synchronizedMap(new HashMap<InverterEntity, GregorianCalendar>());
    /**
     * Pager position applied when the adapter is first attached; saved again in onPause and
     * onSaveInstanceState.
     */
    private int position;
    /**
     * Set to true once markLoadedFrom decides an inverter has no further pages to load;
     * allReachedInstall is true only when every entry is true, and pageCount then stops growing.
     */
    private final HashMap<InverterEntity, Boolean> reachedInstall = new HashMap<InverterEntity, Boolean>();
    /**
     * Number of pager pages; page index i lives at position pageCount - (i + 1), so changing this
     * value moves every index to a new position.
     */
    private int pageCount;
    /**
     * -1 means no upper limit; updatePagerState caps growth at this value whenever it is 0 or
     * more.
     */
    protected int getMaxPageCount() { return -1; }
    /**
     * How many page indices on each side of the viewed one updatePagerState and fillPageWindow
     * keep states for; the defaults give 2 and 4.
     */
    protected int getPreloadBefore() { return 2; }
    protected int getPreloadAfter() { return 4; }
    /**
     * True only while the user drags the pager; onPageScrolled runs updatePagerState during a
     * drag, and that method uses the flag to decide on growing the page count.
     */
    private boolean pageScrolling = false;
    /**
     * Set around setCurrentItem calls made by this code so that updatePagerState, reached through
     * the adapter's finishUpdate, does not grow pageCount during the jump.
     */
    private boolean programmaticPageChange = false;
    /**
     * Pager position and page count from before a date-picker jump; markLoadedFrom restores them
     * when the jump found no page to stop at, and -1 means no jump is pending.
     */
    private int datePendingPosition = -1;
    private int datePendingCount = -1;
    
    /**
     * inverter -> (page index -> state). Maps are created lazily in loadPagesAround; getPageState
     * and recordStatus expect a map to exist for any inverter they are given.
     */
    private final Map<InverterEntity, Map<Integer, C>> pageStates = new HashMap<InverterEntity, Map<Integer, C>>();

    /**
     * False until the first onResume that is not part of a recreation; loadData runs interactively
     * only while it is still false.
     */
    private boolean resumed = false;
    /**
     * Mirrors whether a fetch is in progress; onPause clears it without touching the spinner, and
     * showRefreshing later brings the spinner back in line.
     */
    private volatile boolean refreshing = false;
    /**
     * Time in milliseconds of the last completed fetch; onResume reloads once more than 300000 ms
     * (five minutes) have passed, and markForRefresh sets it to 0 to force that.
     */
    private volatile long lastRefreshTime = 0;
    /**
     * Set by loadData when secure connect finds an unbonded inverter; while true, onResume skips
     * its automatic load, and a matching bond broadcast clears it and loads again.
     */
    private volatile boolean needsReload = false;
    /**
     * Set by markForRefresh and saved across recreation; the next onResume skips its automatic
     * load, clears the flag and leaves resumed unchanged.
     */
    private volatile boolean recreating = false;
    
    /**
     * Header height plus the root view's top padding, measured once after layout; stays 0 when the
     * header does not scroll.
     */
    private int headerHeight = 0;
    
    /**
     * Pages created at start and added per growth step; position starts at this value minus one,
     * which is page index 0.
     */
    protected int getInitialPageCount() { return 7; }

    /**
     * Reads the selection from the arguments (selectedItems must be present, because its list is
     * added directly), registers for fetch broadcasts, restores or initialises paging, and creates
     * states around the viewed page. On a fresh start pageCount is 7 and position is 6, so
     * loadPagesAround(7 - 7) fills around page 0.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized(selectedInverters) {
        	selectedInverters.clear();
            selectedInverters.addAll((ArrayList<InverterEntity>)getArguments().getSerializable("selectedItems"));
        }
        spinnerItem = getArguments().getInt("selectedSpinnerItem", 0);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("inverter_data_started");
        intentFilter.addAction("inverter_data_updated");
        intentFilter.addAction("inverter_data_complete");
        intentFilter.addAction("bluetooth_bond_change");
        
        // Paired with unregisterReceiver in onDestroy, so the receiver stays active even while the
        // view is destroyed and recreated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);
        
        if (savedInstanceState != null) {
            pageCount = savedInstanceState.getInt(PAGES, getInitialPageCount());
            position = savedInstanceState.getInt("position", getInitialPageCount() - 1);
            recreating = savedInstanceState.getBoolean("recreate", false);
            reachedInstall.clear();
            // Restores the install flags saved by onSaveInstanceState; page states are not saved
            // and are rebuilt by loadPagesAround below.
            reachedInstall.putAll((Map)savedInstanceState.getSerializable("reached_inverter_install"));
        } else {
            pageCount = getInitialPageCount();
            position = getInitialPageCount() - 1;
            
            // Every selected inverter starts out not having reached install, so allReachedInstall
            // is false and page growth is allowed.
            for (InverterEntity inverter : this.getSelectedInverters()) {
            	reachedInstall.put(inverter, false);
            }
        }

        // Converts the restored position to a page index; for example, pageCount 14 and position
        // 10 give page 3.
        loadPagesAround(pageCount - (position + 1));
        setHasOptionsMenu(true);
    }
    
    /**
     * Invalidate the options menu so that it is re-created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getActivity().invalidateOptionsMenu();
    }
    
    /**
     * Retains the fragment across configuration changes, then applies the header scroll flags; the
     * header height is measured after the next layout pass only when those flags include SCROLL.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        
        final View headerView = ((AppActivity) getActivity()).getAppBarController().getHeaderView();
        if (headerView != null) {
        	setScrollFlags(headerView);
        	
        	if ((((LayoutParams)headerView.getLayoutParams()).getScrollFlags() & LayoutParams.SCROLL_FLAG_SCROLL) == LayoutParams.SCROLL_FLAG_SCROLL) {
        		headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        			private int cachedHeight = -1;
        			private int cachedPadding = -1;
        			
        			@Override
        			public void onGlobalLayout() {
        				// Without an activity the listener stays registered and measures on a
        				// later layout pass.
        				if ((AppActivity)getActivity() != null) {
		        			// Adds the root view's top padding to the header height; removing the
		        			// listener afterwards makes this a one-time measurement.
		        			headerHeight = headerView.getHeight() + getView().getPaddingTop();                       
		        			headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        				}
        			}
        		});
        	}
        }
    }
    
    /**
     * The default clears all scroll flags, which also skips the height measurement in
     * onActivityCreated; subclasses override it to let the header scroll.
     */
    protected void setScrollFlags(View headerView) {
    	((LayoutParams)headerView.getLayoutParams()).setScrollFlags(0);
    }

    /**
     * Stays 0 until the one-time layout measurement has run.
     */
    int getHeaderHeight() {
    	return headerHeight;
    }
    
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        super.onDestroy();
    }
    
    /**
     * Handles four local broadcasts. The started and updated ones apply only when
     * inverter_data_updated_id matches this fragment's connection id; complete and bond change are
     * not filtered by id.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int entityId = intent.getIntExtra("inverter_data_updated_id", -1);
        	
        	// Turns the spinner on when this connection's fetch starts, whichever code queued it.
        	if (intent.getAction().equals("inverter_data_started") && entityId == getConnection().getId()) {
        		setRefreshing(true);
        	}
        	
        	if (intent.getAction().equals("inverter_data_updated") && entityId == getConnection().getId()) {
        		InverterHistory data = (InverterHistory)intent.getSerializableExtra("inverter_data");
        		boolean success = intent.getBooleanExtra("inverter_data_success", false);
        		String message = intent.getStringExtra("inverter_data_message");
        		long startedTime = intent.getLongExtra("inverter_data_started_time", 0);
        		InverterEntity inverter = (InverterEntity) intent.getSerializableExtra("inverter_entity");
        		
        		// A failed fetch shows a long snackbar with the message from the broadcast, or the
        		// generic connection error when none is sent; nothing is shown without both an
        		// activity and a view.
        		if (!success) {
        			BaseActivity activity = (BaseActivity)getActivity();
        			final View v = getView();
        			
					if (activity != null && v != null) {                           
                        Snackbar snackBar = message == null ? Snackbar.make(v, R.string.connection_error, Snackbar.LENGTH_LONG) : 
                        	Snackbar.make(v, message, Snackbar.LENGTH_LONG);
                        
                        final Snackbar bar = snackBar;
                        snackBar.setAction(R.string.ok, new View.OnClickListener() {
                            @Override
							public void onClick(View view) {
                            	bar.dismiss();
							}                                
                        });
                        
                        UiUtils.applyBottomMargin(activity, snackBar.getView());
                        snackBar.show();
					}
        		}
        		
        		String debugInfo = intent.getStringExtra("inverter_data_debug");
        		// Page states are updated whether or not the snackbar could be shown.
        		onInverterDataResult(context, inverter, data, debugInfo, success);
        		
        		// A positive start time records the elapsed milliseconds as a timing; otherwise
        		// only an event is recorded. Both branches build the same label: "bt " for an
        		// inverter with a Bluetooth address, "pvo " when PVOutput is configured, then the
        		// outcome, e.g. "bt pvo success".
        		if (startedTime > 0) {
        			StringBuilder label = new StringBuilder();
        			
        			if (inverter != null && inverter.getAddress() != null && !inverter.getAddress().trim().equals(""))
        				label.append("bt ");
        			
        			if (inverter != null && inverter.isPVOutputConfigured())
        				label.append("pvo ");
        			
        			label.append(success ? "success" : message != null ? message : "failure");
        			
        			long took = new GregorianCalendar().getTimeInMillis() - startedTime;
        			Analytics.trackTiming(getScreenName(), "inverterdata", label.toString(), took);
                } else {
                	StringBuilder label = new StringBuilder();
                	
        			if (inverter != null && inverter.getAddress() != null && !inverter.getAddress().trim().equals(""))
        				label.append("bt ");
        			
        			if (inverter != null && inverter.isPVOutputConfigured())
        				label.append("pvo ");
        			
        			label.append(success ? "success" : message != null ? message : "failure");
        			
                	Analytics.trackEvent(getScreenName(), "inverterdata", label.toString());
                }
        	}
            
            // Acts only while this fragment shows a refresh, so a completion arriving when
            // refreshing is false triggers no redraw.
            if (intent.getAction().equals("inverter_data_complete") && refreshing) {
            	// Ask the pages to redraw their graphs with the new data
            	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fragment_redraw_graphs"));
            	
            	// Recorded so that onResume does not reload again within five minutes.
            	lastRefreshTime = new Date().getTime();
    			setRefreshing(false);
    			needsReload = false;
            }
            
            // When a device becomes bonded and its address matches one of the connection's
            // inverters, the secure-connect wait ends and data loads non-interactively.
            if (intent.getAction().equals("bluetooth_bond_change")) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            	
            	if (state == BluetoothDevice.BOND_BONDED) {
            		
            		boolean bt = false;
            		for (InverterEntity inverter : getConnection().getInverters()) {
            			if (!TextUtils.isEmpty(inverter.getAddress()) && device.getAddress().equals(inverter.getAddress())) {
            				bt = true;
            				needsReload = false;
            				break;
            			}
            		}
            		
            		if (bt) {
            			loadData(false);
            		}
            	}
            }
        }
        
    };
    
    /**
     * Inflates the pager layout and binds the pager; setupPager attaches the adapter only when the
     * pager has none and registers the page-change listener on every call.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pager, container, false);
        bindViews(view);
        
        setupPager();
        
        return view;
    }

    @Override
    public void onDestroyView() {
    	// Nulled so that later refresh updates, which check for null, leave the activity's layout
    	// alone once the view is gone.
    	swipeRefresh = null;
        super.onDestroyView();
    }
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The swipe layout belongs to the activity, so this fragment takes over its refresh
		// listener; showRefreshing then matches the spinner to the current refreshing flag.
		swipeRefresh = ((AppActivity) getActivity()).getSwipeRefreshLayout();
        swipeRefresh.setOnRefreshListener(this);
        showRefreshing();
	}
    
    /**
     * Returns null when the page has no listview; otherwise the list's adapter must be a
     * CardSlideAnimationAdapter, and its animation is switched on or off before it is returned.
     */
    protected it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter initCardAdapter(View fragment, boolean animate) {
        CardRecyclerView listView = (CardRecyclerView) ButterKnife.findById(fragment, R.id.listview);
        CardSlideAnimationAdapter mAdapter;
        if (listView == null){
            mAdapter = null;
        } else {
            mAdapter = (CardSlideAnimationAdapter) listView.getAdapter();
            mAdapter.setAnimationEnabled(animate);
        }
        return mAdapter;
    }

    @Override
    public String getScreenSubtitle() {
    	return null;
    }
    
    protected List<InverterEntity> getSelectedInverters() {
        return selectedInverters;
    }
    
    protected int getSpinnerItem() {
        return spinnerItem;
    }
    
    /**
     * Counts stored inverters rather than selected ones; the helper is released only if it was
     * obtained, and any failure is rethrown wrapped in UtilsjException.
     */
    protected boolean hasMultipleInverters(Context context) {
        DatabaseHelper helper = null;
        try {
                helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        
                return helper.getInverterEntityDao().countOf() > 1;
        } catch (Exception e) {
            throw new UtilsjException(e);
        } finally {
            if (helper != null) {
                    OpenHelperManager.releaseHelper();
            }
        }        
    }
    
    /**
     * Callback that rewrites a calendar; implementations may change the argument and return it, as
     * the built-in ones do.
     */
    public interface DateAdjuster {
    	GregorianCalendar adjust(GregorianCalendar calendar);
    }
    
    /**
     * Uses the first selected inverter, so the list must not be empty: takes its last update time,
     * applies its time offset, truncates to midnight, then runs the caller's adjuster if one is
     * given.
     */
    protected GregorianCalendar resolveCalendar(Context context, InverterHistory history, final DateAdjuster adjuster, boolean dropTimeDifference) {
    	return applyTimeOffset(getSelectedInverters().get(0), getLastUpdateTime(context, getSelectedInverters().get(0), history), new DateAdjuster() {
    		
			@Override
			public GregorianCalendar adjust(GregorianCalendar calendar) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
		        calendar.set(Calendar.MINUTE, 0);
		        calendar.set(Calendar.SECOND, 0);
		        calendar.set(Calendar.MILLISECOND, 0);
		       
		        return adjuster != null ? adjuster.adjust(calendar) : calendar;
			}
    		
    	}, dropTimeDifference);
    }
    
    /**
     * Always uses the offset settings of the first selected inverter.
     */
    protected GregorianCalendar adjustCalendar(GregorianCalendar calendar, final DateAdjuster adjuster, boolean dropTimeDifference) {
    	return applyTimeOffset(getSelectedInverters().get(0), calendar, adjuster, dropTimeDifference);
    }
    
    /**
     * Static form of resolveCalendar for any inverter; it never drops the time difference, so the
     * result stays in the shifted time base.
     */
    public static GregorianCalendar resolveCalendarFor(Context context, InverterEntity inverter , InverterHistory history, final DateAdjuster adjuster, boolean dropTimeDifference) {
    	return applyTimeOffset(inverter, getLastUpdateTime(context, inverter, history), new DateAdjuster() {
    		
			@Override
			public GregorianCalendar adjust(GregorianCalendar calendar) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
		        calendar.set(Calendar.MINUTE, 0);
		        calendar.set(Calendar.SECOND, 0);
		        calendar.set(Calendar.MILLISECOND, 0);
		       
		        return adjuster != null ? adjuster.adjust(calendar) : calendar;
			}
    		
    	}, false);
    }
    
    /**
     * Works on a clone and leaves the argument unchanged. Unless the inverter uses its own clock,
     * the time difference is added, the adjuster is applied, and with dropTimeDifference the
     * difference is taken off again. Example: 10:30 with a difference of 3600000 ms becomes 11:30,
     * midnight truncation gives 00:00, and dropping the difference gives 23:00 on the previous
     * day.
     */
    private static GregorianCalendar applyTimeOffset(InverterEntity inverter, GregorianCalendar calendar, DateAdjuster adjuster, boolean dropTimeDifference) {
    	GregorianCalendar result = (GregorianCalendar)calendar.clone();
    	
    	if (!inverter.isUseInverterTime())
    		result.setTimeInMillis(result.getTimeInMillis() + inverter.getTimeDifference());
    	
    	if (adjuster != null)
    		result = adjuster.adjust(result);
    	
    	if (dropTimeDifference && !inverter.isUseInverterTime())
    		result.setTimeInMillis(result.getTimeInMillis() - inverter.getTimeDifference());
    	
    	return result;
    }

    /**
     * The adjuster must be non-null because it is called unconditionally. A null inverter gives
     * plain now; otherwise the start time is cached per inverter, so calls between two loads share
     * one base time. The result is truncated to midnight in shifted time, and then the difference
     * is taken off again.
     */
    protected GregorianCalendar getEntityCalendar(InverterEntity inverter, final DateAdjuster adjuster) {
    	GregorianCalendar calendar;
    	
    	if (inverter != null) {
	    	synchronized(startCalendars) {
		    	calendar = startCalendars.get(inverter);
		    	if (calendar == null) {
		            calendar = new GregorianCalendar();
		            
		            // A difference of Long.MAX_VALUE is skipped, leaving the calendar at now.
		            if (inverter.getTimeDifference() < Long.MAX_VALUE)
		            	calendar.setTimeInMillis(calendar.getTimeInMillis() - inverter.getTimeDifference());
		    		
		            startCalendars.put(inverter, calendar);
		    	}
	    	}
    	} else {
    		calendar = new GregorianCalendar();
    	}
    	
        return adjustCalendar(calendar, new DateAdjuster() {

			@Override
			public GregorianCalendar adjust(
					GregorianCalendar calendar) {
				calendar.set(Calendar.HOUR_OF_DAY, 0);
		        calendar.set(Calendar.MINUTE, 0);
		        calendar.set(Calendar.SECOND, 0);
		        calendar.set(Calendar.MILLISECOND, 0);
				
		        return adjuster.adjust(calendar);
			}
        	
        }, true);
    }
    
    /**
     * Smallest page index whose state exists and is not OK, across all inverters; returns 0 when
     * there is none or the index lies outside 1 to pageCount - 1.
     */
    protected int getMinLoadedPage() {
    	int min = Integer.MAX_VALUE;
    	
    	for (Map.Entry<InverterEntity, Map<Integer, C>> state : pageStates.entrySet()) {
    		for (int i  : state.getValue().keySet()) {
    			if (getPageState(state.getKey(), i) != null && getPageState(state.getKey(), i) != LoadState.OK && i < min)
    				min = i;
    		}
    	}
    	
    	return min >= pageCount || min <= 0 ? 0 : min;
    }
    
    /**
     * Largest such index; returns 0 when there is none (MIN_VALUE is below 0) or when it is at or
     * past pageCount.
     */
    protected int getMaxLoadedPage() {
    	int max = Integer.MIN_VALUE;
    	
    	for (Map.Entry<InverterEntity, Map<Integer, C>> state : pageStates.entrySet()) {
    		for (int i : state.getValue().keySet()) {
    			if (getPageState(state.getKey(), i) != null && getPageState(state.getKey(), i) != LoadState.OK && i > max)
    				max = i;
    		}
    	}
    	
    	return max >= pageCount || max < 0 ? 0 : max;
    }
    
    /**
     * Reloads when the last fetch is over five minutes old or any page failed, unless a fetch is
     * running, the fragment is recreating, isTracked() is true or a bond is awaited. Only the
     * first resume loads interactively, which may prompt for Bluetooth or permissions.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	if (((new Date().getTime() - lastRefreshTime) > 300000 || anyPageHasState(LoadState.FAILED)) && !refreshing && !recreating && !isTracked() && !needsReload) {
    		loadData(!resumed);
    	}
    	
    	// Cleared whether or not a load ran, so a bond wait blocks the automatic load for one
    	// resume only.
    	needsReload = false;
    	
    	// A recreation consumes the flag without counting as the first real resume.
    	if (recreating)
    		recreating = false;
    	else
    		resumed = true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Clears only the flag; the spinner is brought back in line by showRefreshing once the
        // view returns. The position saved next is what setupPager applies.
        refreshing = false;
        position = pager.getCurrentItem();
    }
    
    /**
     * The next onResume skips loading and consumes recreating; the one after reloads, because the
     * time since 0 exceeds five minutes.
     */
    void markForRefresh() {
        recreating = true;
        lastRefreshTime = 0;
    }
    
    /**
     * Bundle key for pageCount, shared by onSaveInstanceState and onCreate.
     */
    private static final String PAGES = "pages";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Paging values are saved only when a view exists.
        if (pager != null) {
            outState.putInt(PAGES, pageCount);
            outState.putInt("position", pager.getCurrentItem());
            outState.putSerializable("reached_inverter_install", reachedInstall);
        }
        
        outState.putBoolean("recreate", recreating);
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Refresh shows on the last position (page 0) or when any page failed; go-to-today shows on
     * every other position. Both date items also need extended data and no running refresh, and
     * every item needs a selection and a closed drawer.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        OSApplication app = null;
        if (getActivity() != null)
            app = (OSApplication)getActivity().getApplication();

        AppActivity appActivity = (AppActivity) getActivity();
        
        boolean anySelected = !getSelectedInverters().isEmpty();
        
        boolean isDrawerShowing = appActivity != null ? appActivity.isDrawerOpen() : false;

        menu.findItem(R.id.menu_refresh).setVisible(!isDrawerShowing && anySelected && (pager != null && pager.getCurrentItem() >= (pageCount - 1) ||
        		anyPageHasState(LoadState.FAILED)));

        MenuItem todayItem = menu.findItem(R.id.menu_goto_today);
        
        if (todayItem != null) {
            todayItem.setVisible(!isDrawerShowing && anySelected && pager != null && pager.getCurrentItem() < (pageCount - 1) && app != null && app.hasExtendedData() &&
            	!refreshing);
        }
        
        MenuItem gotoItem = menu.findItem(R.id.menu_goto_date);
        
        if (gotoItem != null) {
        	gotoItem.setVisible(!isDrawerShowing && anySelected && app != null && app.hasExtendedData() && !refreshing);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (pager != null) {
            switch (item.getItemId()) {
                case R.id.menu_goto_today:
                	programmaticPageChange = true;
                	pager.setCurrentItem(pageCount - 1, true);
                	programmaticPageChange = false;
                	
                    return true;
                    
                // Seeds the picker with the start date of the first inverter state on the viewed
                // page that has one, falling back to now.
                case R.id.menu_goto_date:
                	GregorianCalendar gregorianCalendar = new GregorianCalendar();
                	for (C page : getPageStates(pageCount - (pager.getCurrentItem() + 1)).values()) {
	                	if (page != null && page.getStartDate() != null) {
	                		gregorianCalendar.setTime(page.getStartDate());
	                		break;
	                	}
                	}
                    
                    DialogFragment f = new DatePickerFragment();
                    
                    ((DatePickerFragment)f).setListener(this);
                    
                    Bundle args = new Bundle();
                    args.putSerializable("date", gregorianCalendar);
                    f.setArguments(args);
                    f.show(getActivity().getSupportFragmentManager(), "datePicker");
                    
                    return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Date dialog whose initial date comes from the date argument and whose latest choosable day
     * is today.
     */
    public static class DatePickerFragment extends DialogFragment {
        
        private DatePickerDialog.OnDateSetListener listener;
        
        /**
         * Private, yet callable from the enclosing class; the listener is held only in this
         * instance.
         */
        private void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date passed in the arguments as the default date in the picker
            GregorianCalendar c = (GregorianCalendar)getArguments().getSerializable("date");
            
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
            // Caps the picker at the current time, so future days cannot be chosen.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            
            return dialog;
        }
        
    }
    
    /**
     * Maps the picked date to a page index through getPageIndexFor and treats a negative index as
     * page 0 after a toast. Example: with pageCount 7, preloadBefore 2 and page 10, the count
     * grows to 13 and the pager moves to position 13 - 11 = 2.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (pager != null) {
        	//remember where we were in case the picked date can't be reached
	        datePendingPosition = pager.getCurrentItem();
	        datePendingCount = pageCount;
	        
	        // Local midnight of the picked day, with the month zero-based as the dialog reports
	        // it.
	        GregorianCalendar selected = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	        
	        int page = getPageIndexFor(selected);
	        
	        if (page < 0) {
	        	Toast.makeText(getActivity(), R.string.no_data_for_date, Toast.LENGTH_SHORT).show();
	        	page = 0;
	        }
	        
	        //we're going to extend the page count to try to reach the date
	        if (page > (pageCount - (getPreloadBefore() + 1))) {
		        
	            // Reached when page > pageCount - (preloadBefore + 1), e.g. above 4 with 7 pages;
	            // the count grows to page + preloadBefore + 1, but never below the initial count.
	            if (!allReachedInstall()) {
	              	int newCount = page + getPreloadBefore() + 1;
                	setPageCount(newCount < getInitialPageCount() ? getInitialPageCount() : newCount);
	            } else {
	            	//all inverters have reached their install date
	            	
	            	if (page >= pageCount) {
	            		// Caps the index at pageCount, the first index beyond the last page.
	            		page = pageCount;
	            	}
	            	
	            	Toast.makeText(getActivity(), R.string.no_data_for_date, Toast.LENGTH_SHORT).show();
	            }
	        }
	        
        	// Stops updatePagerState from growing the count again during this jump.
        	programmaticPageChange = true;
            pager.setCurrentItem(pageCount - (page + 1), true);
        	programmaticPageChange = false;
        }
    }
    
    /**
     * Clears every card, then feeds it each inverter's data together with whether that inverter's
     * state is OK; every entry in pageState needs a non-null state.
     */
    protected void applyData(View fragment, PageFragment page, Map<InverterEntity, C> pageState, boolean forceLive) {
    	for (EntityCard card : page.getCards()) {
    		card.reset();
    		for (Map.Entry<InverterEntity, C> data : pageState.entrySet()) {
    			card.updateData(data.getKey(), data.getValue().getData(), data.getValue().getState() == LoadState.OK);
    		}
    	}
    }
    
    /**
     * Dismisses each card when its page pauses.
     */
    protected void onPagePaused(PageFragment page) {
    	for (EntityCard card : page.getCards()) {
    		card.dismiss();
    	}
    }
    
    /**
     * On success only the given inverter's pages are touched: each takes the debug text, and OK
     * pages also take the data and are passed to loadState. On failure every selected inverter's
     * pages take the debug text only. It runs after onInverterDataResult has set states, so pages
     * that just became OK are filled.
     */
    private void recordStatus(Context context, InverterEntity selectedInverter, InverterHistory data, String debugInfo, boolean success) {
    	if (success) {
            //update all states for this inverter's pages
    		Map<Integer, C> pageState = pageStates.get(selectedInverter);
    		
            for (C i : pageState.values()) {
            	i.setDebugInfo(debugInfo);
            	
            	if (i.getState() == LoadState.OK) {
	   				i.setData(data);
	   				loadState(context, i);
   				}
            }
        } else {
        	for (InverterEntity inverter : getSelectedInverters()) {
        		Map<Integer, C> pageState = pageStates.get(inverter);
        		
	            for (C i : pageState.values()) {
	            	i.setDebugInfo(debugInfo);
	            }
        	}
        }
    }
    
    /**
     * Walks indices from pageCount - 1 downward while states are missing, or OK and needing
     * PVOutput data. At the first other state it clears the pending date jump and, if it skipped
     * pages and saw such an OK page, marks the inverter as reached install; once all have,
     * pageCount drops by the skipped count. Example: 14 pages where 13 to 10 qualify and 9 does
     * not gives 10.
     */
    private void markLoadedFrom(InverterEntity selectedInverter) {
    	int lastOkPageLoaded = 0;
    	C lastPageWithData = null;
    	
    	//walk back from the newest page while pages are missing or loaded
    	while (lastOkPageLoaded <= getPageTotal()) {
    		C state = pageStates.get(selectedInverter).get(pageCount - (lastOkPageLoaded + 1));
    		
    		if (state != null && state.getState() == LoadState.OK && state.needsPvoData(selectedInverter)) {
    			lastPageWithData = state;
    		}
    		
    		if (state == null || state.getState() == LoadState.OK && state.needsPvoData(selectedInverter)) {
    			lastOkPageLoaded++;
    			continue;
    		}
    		
    		datePendingPosition = -1;
    		datePendingCount = -1;
    		
    		if (lastOkPageLoaded > 0 && lastPageWithData != null) {
    			reachedInstall.put(selectedInverter, true);
    			
    			if (allReachedInstall()) {
    				int newCount = pageCount - lastOkPageLoaded;
    				
    				setPageCount(newCount);
    			}
    		}
    		break;
    	}
        
        // Still pending only if the loop ended without a break, because no index down to -1
        // stopped it; the jump is then undone.
        if (datePendingPosition >= 0) {
        	//remove all states beyond the count at the time of the user request
        	programmaticPageChange = true;
        	for (Map<Integer, C> pageState : pageStates.values()) {
        		// Removes states from the old count up to the grown count; with datePendingCount 7
        		// and pageCount 13 that is indices 7 to 13.
        		for (int i = datePendingCount; i <= pageCount; i++) {
        			pageState.remove(i);
        		}
        	}
        	
        	pageCount = datePendingCount;
        	
        	// The adapter sees the restored count before the position is reset, so the restored
        	// position refers to it.
        	pager.getAdapter().notifyDataSetChanged();
        	pager.setCurrentItem(datePendingPosition, true);
        	datePendingPosition = -1;
        	datePendingCount = -1;
        	programmaticPageChange = false;
        	
        	updatePagerState();
        	Toast.makeText(getActivity(), R.string.no_data_for_date, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * LOADING is the initial state of every new PageState; onInverterDataResult moves states to OK
     * or FAILED.
     */
    protected enum LoadState {
        OK,
        LOADING,
        FAILED
    }
    
    /**
     * Per-inverter, per-page record holding the fetched history, the graph range and debug text;
     * the index is fixed at creation.
     */
    protected abstract static class PageState {
        private Date graphStart = null;
        private Date graphEnd = null;
        private final int index;
        private LoadState state;
        private InverterHistory data = null;
        private String debugInfo;
        
        /**
         * New states start LOADING, which updatePagerState treats as a reason to refresh.
         */
        protected PageState(int index) {
            this.index = index;
            state = LoadState.LOADING;
        }
        
        protected Date getStartDate() {
        	return graphStart;
        }
        
        protected int getIndex() {
            return index;
        }
        
        protected void setState(LoadState newState) {
            state = newState;
        }
        
        protected LoadState getState() {
            return state;
        }
        
        protected void setGraphRange(Date start, Date end) {
            graphStart = start;
            graphEnd = end;
        }
        
        protected void setData(InverterHistory data) {
            this.data = data;
        }
        
        protected InverterHistory getData() { 
            return data;
        }
        
        protected void setDebugInfo(String debugInfo) {
        	this.debugInfo = debugInfo;
        }
        
        /**
         * Returns the raw debug text unless both graph bounds are set, in which case it appends
         * them after a blank line.
         */
        protected String getDebugText() {
            String debug = debugInfo;
            if (graphStart != null && graphEnd != null) {
                DateFormat dfm = new SimpleDateFormat("dd/MM HH:mm:ss.S");
                StringBuilder dbg = new StringBuilder(debugInfo);
                dbg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);
                dbg.append("graph start: ").append(dfm.format(graphStart)).append(LINE_SEPARATOR);
                dbg.append("graph end: ").append(dfm.format(graphEnd));
                debug = dbg.toString();
            }
            return debug;
        }
        
        protected abstract boolean isStale();
        
        /**
         * Delegates to isStale, except when the inverter has a PVOutput system id and a known
         * earliest date and a graph start is set; then the earliest date must also fall after the
         * graph start.
         */
        final boolean needsPvoData(InverterEntity inverter) {
        	if (inverter.getPvoSysId() != null && !inverter.getPvoSysId().trim().equals("")) {
        		if (inverter.getPvoEarliestDate() != null && graphStart != null) {
	        		return inverter.getPvoEarliestDate().after(graphStart) && isStale();
        		} else {
        			return isStale();
        		}
        	} else {
        		return isStale();
        	}
        }
    }
    
    /**
     * Get the number of pages the pager should have.
     */
    protected int getPageTotal() {
    	return pageCount;
    }
    
    /**
     * Keeps the viewed page index fixed while the count changes by moving the position by the
     * difference, then clamps it to 0 to count - 1. Example: 7 pages at position 6 (index 0) grown
     * to 13 gives position 12, which is still index 0. The pager must be bound.
     */
    protected void setPageCount(int count) {
    	int currentCount = pageCount;
    	
        pageCount = count;
        int currentPosition = pager.getCurrentItem();
        // Notified before the position changes, so the pager already knows the new count.
        pager.getAdapter().notifyDataSetChanged();
        //changing the number of pages may make the
        //current position invalid
        int newCurrent = currentPosition - (currentCount - count);
        
        newCurrent = newCurrent >= count ? count - 1 : newCurrent;
        newCurrent = newCurrent < 0 ? 0 : newCurrent;
        pager.setCurrentItem(newCurrent);
    }
    
    /**
     * Prefers the inverter clock from the history; otherwise returns now minus the inverter's time
     * difference, or plain now when that difference is Long.MAX_VALUE. history must be non-null.
     */
    public static GregorianCalendar getLastUpdateTime(Context context, InverterEntity inverter, InverterHistory history) {
    	GregorianCalendar calendar = new GregorianCalendar();
    	
    	if (history.hasInverterTime() && history.getInverterTime() != null) {
    		calendar.setTime(history.getInverterTime());
    	} else if (inverter.getTimeDifference() < Long.MAX_VALUE) {
    		calendar.setTimeInMillis(calendar.getTimeInMillis() - inverter.getTimeDifference());
    	}
    	
    	return calendar;
    }
    
    /**
     * Create state for the specified index
     */
    protected abstract C createState(int pageIndex);
    
    /**
     * Load the state for this page from the data stored on it.
     */
    protected abstract void loadState(Context context, C state);
    
    protected abstract void bindPage(View fragment, PageFragment page, boolean forceLive, boolean forceHistoric);
    
    /**
     * One entry per inverter in pageStates, with a null value where that inverter has no state at
     * the given index.
     */
    Map<InverterEntity, C> getPageStates(int page) {
    	Map<InverterEntity, C> result = new HashMap<InverterEntity, C>();
    	
    	for (Map.Entry<InverterEntity, Map<Integer, C>> state : pageStates.entrySet()) {
    		result.put(state.getKey(), state.getValue().get(page));
    	}
    	
    	return result;
    }
    
    /**
     * Get a page state for the page at the given index, or null if this state hasn't yet been created.
     * 
     * Note that states are only created as needed, so the number of pages may be higher than the number
     * of states
     */
    protected LoadState getPageState(InverterEntity inverter, int index) {
        // The inverter must already have a map in pageStates, or this lookup fails.
        return pageStates.get(inverter).get(index) == null ? null : 
        	pageStates.get(inverter).get(index).getState();
    }
    
    /**
     * Checks every state of every inverter; with no states at all the answer is false.
     */
    boolean anyPageHasState(LoadState anyState) {
    	for (Map<Integer, C> pageState : pageStates.values()) {
    		for (C i : pageState.values()) {
    			if (i.getState() == anyState)
    				return true;
    		}
        }
        return false;
    }
    
    /**
     * True only if every inverter has a state at that index in the given state; with no inverters
     * it is true.
     */
    boolean hasPageState(int pageNumber, LoadState someState) {
        for (Map<Integer, C> pageState : pageStates.values()) {
    		if (pageState.get(pageNumber) == null || pageState.get(pageNumber).getState() != someState)
    			return false;
        }
        
        return true;
    }
    
    /**
     * Runs after every adapter update and during drags. With extended data and nothing failed or
     * loading, it finds loadAt, the index at which older pages are added, and loadPrevious, an
     * index on the newer side. If either has no state, or a drag passes one, it may grow pageCount
     * and creates states around the viewed page; new states start LOADING, so the closing check
     * then calls refreshNow.
     */
    private void updatePagerState() {
    	if (((OSApplication) getActivity().getApplication()).hasExtendedData()) {
	    	if (Log.isLoggable("AbstractFragment", Log.DEBUG)) {
	        	StringBuilder states = new StringBuilder("states: ").append(LINE_SEPARATOR);
	        	for (InverterEntity inverter : pageStates.keySet()) {
	        		states.append("  inverter: ").append(inverter.getId());
	            	for (int i : new TreeSet<Integer>(pageStates.get(inverter).keySet())) {
	        			states.append(i).append(":").append(pageStates.get(inverter).get(i).getState().name()).append(" ");
	        		}
	            	states.append(LINE_SEPARATOR);
	        	}
	        	
	        	Log.d("AbstractFragment", states.toString());
	        }
    	
	    	//wait until all states have completed fetching
	    	if (!anyPageHasState(LoadState.FAILED) && !anyPageHasState(LoadState.LOADING)) {
	    		int current = pager.getCurrentItem();
	    		
	    		//start loading when we get n - 1 back (we've seen the last 2 pages)
	    		
	    		//load distance of 2 means that we want to see 2 pages ahead, and thus
	    		//we load at n - position + (load distance - 1)
	    		//load distance of 1 means we load next page, thus loading at
	    		//N - position + (load distance - 1)
	    		
	    		int loadAt = pageCount - current + (getPreloadBefore() - 1);
	    		// loadAt above equals the viewed index plus preloadBefore, since pageCount -
	    		// current is index + 1; for example, 7 pages at position 6 give 7 - 6 + 1 = 2. A
	    		// set maximum caps it at max - 1.
	    		if (getMaxPageCount() > -1 && loadAt > getMaxPageCount() - 1) {
	    			loadAt = getMaxPageCount() - 1;
	    		}
	    		
	    		// The viewed index minus preloadAfter; index 0 gives 1 - 4 - 1 = -4, clamped to 0.
	    		int loadPrevious = (pageCount - current) - getPreloadAfter() - 1;
	    		if (loadPrevious < 0)
	    			loadPrevious = 0;
	    		
	            //if we haven't yet loaded the page at which we should start loading, or
	    		//the next page, load a page in advance
	            if (!hasPageLoaded(loadAt) || !hasPageLoaded(loadPrevious) || ((pageCount - current) >= loadAt && pageScrolling) || 
	            	((pageCount - current) >= 0 && (pageCount - current) <= loadPrevious && pageScrolling)) {
	            	
	            	int lastPage = pageCount - (current + 1);
	            	
	            	int preCount = pageCount;
	            	
	            	// No growth once every inverter has reached install, or during a jump made by
	            	// this code; states are still created below.
	            	if (!allReachedInstall() && !programmaticPageChange) {
	            		if (!hasPageLoaded(loadAt)) {
	            			// Near the maximum the count jumps straight to it; otherwise it grows
	            			// by the initial count, but not past loadAt plus that count. Example:
	            			// pageCount 7 with loadAt 9 gives 14, because 7 is below 9 + 7.
	            			if (getMaxPageCount() >= 0 && pageCount > getMaxPageCount() - getInitialPageCount()) {
	                    		pageCount = getMaxPageCount();
	                    	} else {
			    				pageCount = (pageCount >= loadAt + getInitialPageCount() ? loadAt + getInitialPageCount() : pageCount + getInitialPageCount());
	                    	}
	            		} else if (((pageCount - current) >= loadAt && pageScrolling) || (loadPrevious > 0 && (pageCount - current) >= 0 && (pageCount - current) <= loadPrevious && pageScrolling)) {
	                    	if (getMaxPageCount() >= 0 && pageCount > getMaxPageCount() - getInitialPageCount()) {
	                    		pageCount = getMaxPageCount();
	                    	} else {
		            			pageCount += getInitialPageCount();
	                    	}
	                    	// With the flag cleared, onPageScrolled stops calling this method
	                    	// until the next drag starts.
	                    	pageScrolling = false;
		            	}
	            	}
	            	
	            	// Creates states around the viewed index for each selected inverter, even when
	            	// the count did not change.
	            	loadPagesAround(lastPage);
	            	
	        		if (!allReachedInstall() && !programmaticPageChange) {
	        			if (pageCount != preCount)
	            			pager.getAdapter().notifyDataSetChanged();
	            	}
	            	
		            //there are errors, so pages can't be loaded
		            if (anyPageHasState(LoadState.FAILED) || anyPageHasState(LoadState.LOADING)) {
		            	//we need to refresh data to continue; do so automatically
		            	refreshNow();
		            }
	            }
	    	}
    	}
    }
    
    /**
     * True when every flag is true, which includes the case where no inverter is recorded.
     */
    private boolean allReachedInstall() {
        boolean allReached = true;
        for (boolean r : reachedInstall.values())
            allReached &= r;
        return allReached;
    }
    
    /**
     * True when any inverter has a state at that index, whatever its load state.
     */
    private boolean hasPageLoaded(int pageNumber) {
    	for (Map<Integer, C> pageState : pageStates.values()) {
    		if (pageState.containsKey(pageNumber))
    			return true;
    	}
    	
    	return false;
    }
 
    /**
     * Creates a map for any selected inverter that lacks one, so later lookups by inverter find
     * it.
     */
    private void loadPagesAround(int lastPage) {
        //make sure every selected inverter has its states around the given page
    	for (InverterEntity inverter : getSelectedInverters()) {
	    	Map<Integer, C> pageState = pageStates.get(inverter);
	        if (pageState == null) {
                pageState = new HashMap<Integer, C>();
                pageStates.put(inverter, pageState);
            }
	    	
	    	fillPageWindow(pageState, lastPage);
    	}
    }
    
    /**
     * Walks from lastPage down to 0, then from lastPage up to pageCount - 1, creating missing
     * states. Each walk stops after the initial page count of new states, where existing states
     * past the preload allowance also count. States below the lowest or above the highest index
     * visited are then removed, so only that window is kept.
     */
    private void fillPageWindow(Map<Integer, C> pageState, int lastPage) {
    	int filledInitial = 0;
        int filledAfter = 0;
        int filledBefore = 0;
        int least = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        
    	//create states from the given page back towards the oldest page
        for (int i = lastPage; i >= 0; i--) {
            if (!pageState.containsKey(i)) {
                pageState.put(i, createState(i));
                filledBefore++;
            } else if (filledInitial > getPreloadAfter()) {
                filledBefore++;
            } else {
                filledInitial++;
            }
            
            if (i < least)
            	least = i;
            if (i > highest)
            	highest = i;
            
            if (filledBefore >= getInitialPageCount())
                break;
        }
        
        // The upward walk gets its own allowance of preloadBefore + 1 existing states.
        filledInitial = 0;
        for (int i = lastPage; i < pageCount; i++) {
        	if (!pageState.containsKey(i)) {
                pageState.put(i, createState(i));
                filledAfter++;
            } else if (filledInitial > getPreloadBefore()) {
                filledAfter++;
            } else {
                filledInitial++;
            }
            
            if (i < least)
            	least = i;
            if (i > highest)
            	highest = i;
            
            if (filledAfter >= getInitialPageCount())
                break;
        }
        
        //evict states outside of the filled range
        if (least < Integer.MAX_VALUE && least >= 0)
	        for (int i = least - 1; i >= 0; i--)
	        	pageState.remove(i);
        // Example with the defaults, lastPage 0 and 7 fresh pages: indices 0 to 6 are created and
        // nothing is removed.
        if (highest > Integer.MIN_VALUE && highest < pageCount)
	        for (int i = highest + 1; i < pageCount; i++)
	        	pageState.remove(i);
    }
    
    @Override
    public void onRefresh() {
        refreshNow();
    }
    
    /**
     * Bind the UI state of a refresh to the UI
     */
    protected void showRefreshing() {
        // Reapplies the current flag to the spinner, for use once swipeRefresh exists again.
        setRefreshing(refreshing);
    }
    
    /**
     * Records the flag even without a view; the spinner changes only when it exists and its state
     * differs.
     */
    private void setRefreshing(boolean newValue) {
    	refreshing = newValue;
    	
    	if (getActivity() != null && swipeRefresh != null) {
            if (swipeRefresh.isRefreshing() != refreshing) {
            	if (refreshing) {
            		if (swipeRefresh != null) {
            			swipeRefresh.setRefreshing(true);
            		}
            	} else {
            		if (swipeRefresh != null && swipeRefresh.isRefreshing()) {                                     
                        swipeRefresh.setRefreshing(false);
            		}
            	}
            }
    	}
    }
    
    /**
     * A user-started load, so it may ask to turn on Bluetooth or for location permission.
     */
    protected final boolean refreshNow() {
    	return loadData(true);
    }
    
    /**
     * Returns true only when the connection's action was queued. It returns false early when there
     * are no inverters or no activity, when Bluetooth is missing or off for a local-only
     * connection, when location permission is lacking, or when an unbonded inverter is still
     * awaited. Before queueing it shows the spinner unless the action is scheduled, clears cached
     * start times and reloads the selection from the database.
     */
    protected final boolean loadData(boolean interactive) {
    	final InverterConnection.InverterAction connection = getConnection();
    	
    	// With no inverters it clears the spinner and falls through to return false.
    	if (connection.getInverters().isEmpty()) {
            refreshing = false;
            setRefreshing(refreshing);
        } else {
        	final Activity activity = getActivity();
        	
	    	if (activity != null) {
	    		// Location permission matters only for inverters that have an address, are not
	    		// already being located and use auto location.
	    		boolean hasLocationInvs = false;
	    		for (InverterEntity inverter : connection.getInverters()) {
	    			if (inverter.getAddress() != null && !inverter.getAddress().trim().equals("") && 
	    				!InverterConnection.getInstance().isLocating(inverter) && inverter.isAutoLocation()) {
	    				hasLocationInvs = true;
	    				break;
	    			}
	    		}
	    		
	    		boolean btAdapterReady = false;
		        if (connection.isLocalOnly()) {
			        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			        	return false;
			        }
			        
			        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		            if (adapter == null) {
		                return false;
		            } else if ((hasLocationInvs && checkLocationPermission(interactive)) || !hasLocationInvs) { 
		                if (adapter.isEnabled()) {
		                	btAdapterReady = true;
		                } else if (interactive) {
		                    //present a dialog to the user offering to enable
		                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		                    // Request code 1, started through the activity so that AppActivity gets
		                    // that code and reloads once Bluetooth is on. The fetch is not queued.
		                    activity.startActivityForResult(enableBtIntent, 1);
		                    return false;
		                } else {
		                	return false;
		                }
		            } else {
		            	return false;
		            }
		        }
		        
		        // Connections that are not local-only still record whether Bluetooth is usable,
		        // which enables the checks below.
		        if (!btAdapterReady && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
		        	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		        	if (adapter != null && adapter.isEnabled()) {
		        		btAdapterReady = true;
		        	}
		        }
	        	
	        	if (btAdapterReady) {
	                if (hasLocationInvs && !checkLocationPermission(interactive)) {
	                    return false;
	                }
	                
	                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    boolean secureConnect = preferences.getBoolean("os.secure_connect", false);
	                
	                // With os.secure_connect on, the first inverter whose device is not bonded
	                // stops the load, unless this is an interactive call with no wait pending; in
	                // that case needsReload is set and the fetch is still queued, and the bond
	                // broadcast for that address loads again.
	                if (secureConnect) {
		                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		                
		                for (InverterEntity inverter : connection.getInverters()) {
		                	if (inverter.getAddress() != null && !inverter.getAddress().trim().equals("")) {
			                	BluetoothDevice btInv = adapter.getRemoteDevice(inverter.getAddress());
			                	if (btInv != null && btInv.getBondState() != BluetoothDevice.BOND_BONDED) {
			                		if (interactive && !needsReload) {
		                        		needsReload = true;
		                        	} else {
		                        		return false;
		                        	}
			                		break;
			                	}
		                	}
		                }
	                }
	        	}
	        	
		     	// A scheduled action does not show the spinner here; the started broadcast turns
		     	// it on when the fetch begins.
		     	if (connection.getScheduledTime() == null) {
		     		refreshing = true;
		            setRefreshing(refreshing);
		     	}
		     	
		     	// Forces getEntityCalendar to recompute start times against the current time.
		     	startCalendars.clear();
		     	
		        //need to resolve inverters from the new db
		        
		        DatabaseHelper helper = null;
		        try {
		        	helper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
		        
		        	final Dao<InverterEntity, Integer> inverterDao = helper.getInverterEntityDao();
		        	// Replaces each selected inverter with a fresh copy found by id, holding the
		        	// list lock for the swap.
		        	synchronized(selectedInverters) {
		        		List<InverterEntity> oldList = new ArrayList<InverterEntity>(selectedInverters);
		        		selectedInverters.clear();
		        		for (InverterEntity e : oldList) {
		        			selectedInverters.add(inverterDao.queryForSameId(e));
		        		}
		        	}
			    } catch (Exception e) {
			        throw new UtilsjException(e);
			    } finally {
			        if (helper != null) {
			            OpenHelperManager.releaseHelper();
			        }
			    }
		        
		        // Hook for subclasses that runs just before queueing; the base version does
		        // nothing.
		        onConnectionReady(connection);

		        InverterConnection.getInstance().queueAction(connection);
		        return true;
	        }
    	}
    	
    	return false;
    }
    
    /**
     * Returns true when the device has no location feature or both permissions are held. When they
     * are missing, a rationale snackbar is shown at most once per activity flag and the method
     * still returns true; otherwise a direct request is made once and returns false, and later
     * calls return true. Request code 0 marks an interactive request and 1 a non-interactive one.
     */
    private boolean checkLocationPermission(final boolean interactive) {
        final AppActivity appActivity = (AppActivity) getActivity();
        
        if (!appActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION))
            return true;
        
        final String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        
        if (!PermissionUtils.hasPermissions(appActivity, permissions)) {
            if (PermissionUtils.shouldShowRationale(appActivity, permissions)) {
            	if (!appActivity.isLocationRationaleShown()) {
                    final Snackbar rationale = Snackbar
                            .make(getView(), R.string.loc_perm_rationale,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                	ActivityCompat.requestPermissions(appActivity,
	                                        permissions,
	                                        interactive ? 0 : 1);
                                	Analytics.trackEvent(getScreenName(), "permission_requested", "location");
                                }
                            });
                    UiUtils.applyBottomMargin(appActivity, rationale.getView());
                    rationale.show();
                    Analytics.trackEvent(getScreenName(), "permission_rationale", "location");
                    appActivity.setLocationRationaleShown(true);
            	}
            } else if (!appActivity.isLocationPermissionRequested()) {
            	ActivityCompat.requestPermissions(appActivity,
                    permissions,
                    interactive ? 0 : 1);
            	Analytics.trackEvent(getScreenName(), "permission_requested", "location");
            	appActivity.setLocationPermissionRequested(true);
            	return false;
            }
        }
        
        return true;
    }
    
    protected void onConnectionReady(InverterConnection.InverterAction action) {
        //default is to do nothing
    }
    
    /**
     * Attaches the adapter only the first time, at the saved position, then sets a new page-change
     * listener on every call.
     */
    private void setupPager()
    {
        if (pager != null) {
	        if (pager.getAdapter() == null) {
	            FragmentManager childManager = getChildFragmentManager();
	            
	            SavedStateFragmentPagerAdapter adapter;
	            adapter = new PageFragmentAdapter(childManager);
	            
	            pager.setAdapter(adapter);
	
	            pager.setCurrentItem(position);
	        }
	
	        
	        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	            	// During a drag, each scroll step checks again whether pages must be added.
	            	if (pageScrolling)
	            		updatePagerState();
	            }
	
	            @Override
	            public void onPageSelected(int position) { }
	
	            @Override
	            public void onPageScrollStateChanged(int state) {
	            	if (swipeRefresh != null) {
		                // Pull-to-refresh is off while dragging; once dragging stops, its enabled
		                // state and the menu are re-evaluated for the new position.
		                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
		                	pageScrolling = true;
		                    swipeRefresh.setEnabled(false);
		                } else {
		                	pageScrolling = false;
		                	updateSwipeRefreshEnabled();
		                
			                getActivity().invalidateOptionsMenu();
		                }
	            	}
	            }
	        });
        }
    }
    
    /**
     * Enabled on the last position (page 0) or whenever any page failed, matching the refresh menu
     * item.
     */
    private void updateSwipeRefreshEnabled() {
        if (swipeRefresh != null)
        	swipeRefresh.setEnabled(
        		pager != null && pager.getCurrentItem() >= pageCount - 1 || anyPageHasState(LoadState.FAILED)
        	);
    }
    
    /**
     * Maps a date to a page index; onDateSet treats a negative result as no page.
     */
    protected abstract int getPageIndexFor(GregorianCalendar start);
    
    /**
     * Create a new page. It will be configured with arguments derived from the model position
     */
    protected PageFragment createPageFragment() {
    	return new PageFragment();
    }
    
    /**
     * Each page fragment gets its page index as the page argument.
     */
    private PageFragment newPage(int position) {
        PageFragment page = createPageFragment();
        
        Bundle args = new Bundle();
        args.putInt("page", position);
        page.setArguments(args);
        
        return page;
    }
    
    /**
     * On success, the reporting inverter's existing non-OK states become OK; on failure, the
     * existing non-OK states of every selected inverter become FAILED. States change before
     * recordStatus so that newly OK pages are filled, and markLoadedFrom runs only for an inverter
     * whose install flag is still false.
     */
    private void onInverterDataResult(Context context, InverterEntity selectedInverter, InverterHistory data, String debugInfo, boolean success) {
        for (int i = 0; i < pageCount; i++) {
        	
        	if (success) {
        		if (getPageState(selectedInverter, i) != null && getPageState(selectedInverter, i) != LoadState.OK) {
        			pageStates.get(selectedInverter).get(i).setState(LoadState.OK);
	            }
        	} else {
	        	for (InverterEntity inverter : getSelectedInverters()) {
	        		if (getPageState(inverter, i) != null && getPageState(inverter, i) != LoadState.OK) {
	        			pageStates.get(inverter).get(i).setState(LoadState.FAILED);
		            }
	        	}
	        }
        }
        
        updateSwipeRefreshEnabled();
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        
        recordStatus(context, selectedInverter, data, debugInfo, success);
        
        if (success && reachedInstall.containsKey(selectedInverter) && !reachedInstall.get(selectedInverter)) {
            markLoadedFrom(selectedInverter);
        }
    }
    
    /**
     * Adapter that maps pager positions to page indices in reverse order; its count is pageCount.
     */
    private class PageFragmentAdapter extends SavedStateFragmentPagerAdapter {
        public PageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int i) {
        	// Position i shows index pageCount - (i + 1); with 7 pages, position 0 shows index 6.
        	return newPage(pageCount - (i + 1));
        }
        
        @Override
        public long getItemId(int position) {
        	// Equals index + 1, so an item keeps its id when the count grows and positions shift.
        	return pageCount - position;
        }
        
        @Override
        public int getItemPosition(Object objectFragment) {
        	// Recomputes the position from the fragment's getDays() value; a negative result
        	// becomes POSITION_NONE, so that page leaves the pager after the count shrinks.
        	int page = ((PageFragment)objectFragment).getDays();
        	int position = pageCount - (page + 1);
        	
        	if (position < 0)
        		position = POSITION_NONE;
        	
            return position;
        }
        
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // Every adapter transaction ends by checking again whether more pages are needed.
            updatePagerState();
        }
    }
    
    /**
     * Supplies the action whose id filters the broadcasts and which loadData queues.
     */
    protected abstract InverterConnection.InverterAction getConnection();
    
}
