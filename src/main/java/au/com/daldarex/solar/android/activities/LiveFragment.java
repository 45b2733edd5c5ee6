/*
 * Runs a single-page live view of the selected inverters as cards, and drives the repeating
 * refresh schedule handed to InverterConnection. bindPage reconciles the column's cards with the
 * preferences, fillState copies statuses and events that fall inside the page's day window into a
 * LiveState, and applyData pushes that state into the hourly, raw-status and event cards. The
 * anonymous connectionListener tells the connection which inverters, data types and sources to
 * poll and when. The flags connected, paused, updatePending and intervalChanged are shared by the
 * lifecycle callbacks, the preference listener, the menu handlers and that action.
 * onConnectionReady marks an update pending, and execute then computes the next time and clears
 * the pending flag.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.cards.ACPhaseCard;
import au.com.daldarex.solar.android.cards.EnergyCard;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.EventsCard;
import au.com.daldarex.solar.android.cards.HourlyCard;
import au.com.daldarex.solar.android.cards.PowerCard;
import au.com.daldarex.solar.android.cards.RawStatusesCard;
import au.com.daldarex.solar.android.cards.StringCard;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class LiveFragment extends AbstractFragment<LiveFragment.LiveState> implements
SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected LiveState createState(final int index)
	{
		return createLiveState(index);
	}

	@Override
	protected void loadState(
		final Context context, LiveState s)
	{
		fillState(context, (LiveState)s);
	}

	@Override
	public String getScreenName()
	{
		return "LiveFragment";
	}

	@Override
	protected PageFragment createPageFragment()
	{
		return new ColumnFragment();
	}
	
	@Override
	protected void setScrollFlags(
		final View column)
	{
		// The cast assumes the column sits in an AppBarLayout-aware parent; the flags make it
		// scroll the bar away and bring it back on any downward scroll.
		AppBarLayout.LayoutParams lp =
			(AppBarLayout.LayoutParams) column.getLayoutParams();
		
		lp.setScrollFlags(
			AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
				| AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
	}
	
	@Override
	protected int getPageIndexFor(
		final GregorianCalendar date)
	{
		// There is only ever one page (see getInitialPageCount and getMaxPageCount), so every date
		// maps to page 0.
		return 0;
	}
	
	@Override
	protected void bindPage(
		final View container,
	    final PageFragment column,
	    final boolean orientationChanged,
	    final boolean refresh)
	{
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(container.getContext());
		
		// Cards are collected first and applied together at the end, so the column and the adapter
		// receive the same add and remove lists.
		ArrayList<EntityCard> toAdd = new ArrayList<EntityCard>();
		ArrayList<EntityCard> toRemove = new ArrayList<EntityCard>();
		
		// When orientationChanged is true no card is created anywhere in this method, but cards
		// whose preference is now off are still removed.
		if (column.getCardsOfType(HourlyCard.class).isEmpty() && !orientationChanged)
		{
			// Dual column defaults to on for large screens and is honoured only in landscape,
			// matching the span count chosen in ColumnFragment.bindViews.
			boolean multicolumn = prefs.getBoolean(
					"os.live_dual_column",
					UiUtils.isLargeScreen(container.getContext()));

			String systemName = null;
			
			// A system name is passed only when exactly one inverter is selected out of several
			// known ones, so the card can say which system it shows; otherwise it stays null.
			if(getSelectedInverters().size() == 1)
			{
				if(hasMultipleInverters(container.getContext()))
				{
					systemName = getSelectedInverters().get(0).getSystemName();
				}
			}

			HourlyCard card = new HourlyCard(
				container.getContext(),
				column,
				systemName);

			if
			(
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				&&
				multicolumn
			)
			{
				// The full-height, zero-including chart is used only in the two-column landscape
				// layout; every other layout gets a 0.75 scale without zeros.
				card.setHeightScale(1.0f);
				card.setIncludeZeros(true);
			}
			else
			{
				card.setHeightScale(0.75f);
				card.setIncludeZeros(false);
			}

			toAdd.add(card);
		}

		if (column.getCardsOfType(PowerCard.class).isEmpty() && !orientationChanged)
		{
			toAdd.add(new PowerCard(container.getContext(), this));
		}

		if (column.getCardsOfType(EnergyCard.class).isEmpty() && !orientationChanged)
		{
			toAdd.add(new EnergyCard(container.getContext(), this));
		}

		// Passed to the per-inverter cards so they can tell they share the screen with other
		// inverters.
		boolean multipleInverters = getSelectedInverters().size() > 1;
		
		for(InverterEntity selectedItem : getSelectedInverters())
		{
			// Do String Cards
			for (int stringIndex = 0; stringIndex < 2; stringIndex++)
			{
				// Keys are built from a one-based index: stringIndex 0 reads "os.string1_card", 1
				// reads "os.string2_card"; both default to shown.
				if (prefs.getBoolean("os.string" + (stringIndex + 1)
					+ "_card", true))
				{
					if (!orientationChanged)
					{
						boolean doAdd = true;
	
						// A card already matching this inverter id and string index blocks a
						// duplicate when bindPage runs again.
						for (StringCard card : column
							.getCardsOfType(StringCard.class))
						{
							if
							(
								(card.getInverterId() == selectedItem.getId())
								&&
								(card.getIndex() == stringIndex)
							)
							{
								doAdd = false;
							}
						}
	
						if (doAdd)
						{
							toAdd.add(new StringCard(
								container.getContext(),
								this,
								selectedItem,
								stringIndex,
								multipleInverters));
						}
					}
				}
				else
				{
					// With the preference off, every existing card for this inverter and string
					// index is queued for removal.
					for (StringCard card : column
						.getCardsOfType(StringCard.class))
					{
						if
						(
							(card.getInverterId() == selectedItem.getId())
							&&
							(card.getIndex() == stringIndex)
						)
						{
							toRemove.add(card);
						}
					}
				}
			}
		}
		
		for(InverterEntity selectedItem : getSelectedInverters())
		{
			// AC Phase Cards
			for (int phaseIndex = 0; phaseIndex < 3; phaseIndex++)
			{
				// Three phases per inverter, keys "os.phase1_card" to "os.phase3_card"; only phase
				// 1 defaults to shown, so a single-phase setup needs no configuration.
				boolean showThis = prefs.getBoolean("os.phase"
					+ (phaseIndex + 1) + "_card", (phaseIndex == 0));

				if (showThis)
				{
					if (!orientationChanged)
					{
						boolean doAdd = true;

						for (ACPhaseCard card : column.getCardsOfType(ACPhaseCard.class))
						{
							if
							(
								(card.getInverterId() == selectedItem.getId())
								&&
								(card.getIndex() == phaseIndex)
							)
							{
								doAdd = false;
							}
						}
	
						if (doAdd)
						{
							toAdd.add(new ACPhaseCard(
								container.getContext(),
								this,
								selectedItem,
								phaseIndex,
								multipleInverters));
						}
					}
				} 
				else
				// !showThis
				{
					for (ACPhaseCard card : column
						.getCardsOfType(ACPhaseCard.class))
					{
						if
						(
							(card.getInverterId() == selectedItem.getId())
							&&
							(card.getIndex() == phaseIndex)
						)
						{
							toRemove.add(card);
						}
					}
				}
			}
		}

		// eventsEnabled is set in onResume from both the preference and the Bluetooth feature
		// check.
		if (eventsEnabled)
		{
			for(InverterEntity selectedItem : getSelectedInverters())
			{
				// Event Card
				if
				(
					((selectedItem.getAddress() != null)
					&& !selectedItem.getAddress().trim().equals(""))
				)
				{
					if (column.getCardsOfType(EventsCard.class).isEmpty() && !orientationChanged)
					{
						toAdd.add(
							new EventsCard(
								container.getContext(),
								true,
								this,
								selectedItem,
								multipleInverters));
					}
				}
			}
		} 
		else
		// !eventsEnabled
		{
			toRemove.addAll(column.getCardsOfType(EventsCard.class));
		}

		// The raw data card is off by default and, unlike the others, is not tied to a particular
		// inverter.
		if(prefs.getBoolean("os.raw_data_card", false))
		{
			if(column.getCardsOfType(RawStatusesCard.class).isEmpty() && !orientationChanged)
			{
				toAdd.add(new RawStatusesCard(container.getContext(), column));
			}
		}
		else
		{
			toRemove.addAll(column.getCardsOfType(RawStatusesCard.class));
		}
		
		column.addCards(toAdd);
		column.removeCards(toRemove);
		
		// The adapter is obtained after the column has been updated, and receives the same
		// additions and removals.
		it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter adapter = initCardAdapter(container, refresh);
		
		adapter.addAll(toAdd);
		for(EntityCard card : toRemove)
		{
			adapter.remove(card);
		}
	}
	
	/**
	 * Built at most once, in onPrepareOptionsMenu, and hidden again in onPause if it is still on
	 * screen.
	 */
	private com.github.amlcurran.showcaseview.ShowcaseView showcase = null;
	
	/**
	 * Mirrors the "os.live_connected" preference; read in onResume and ColumnFragment.bindViews,
	 * and changed only after that preference commits.
	 */
	private boolean connected = false;
	/**
	 * Starts true so getScheduledTime yields no time until onResume runs.
	 */
	private boolean paused = true;
	private boolean eventsEnabled = false;
	
	@Override
	public void onResume()
	{
		// Cleared before super.onResume so the flag is already false during the superclass's
		// resume work.
		paused = false;
		super.onResume();
		
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(getActivity());

		prefs.registerOnSharedPreferenceChangeListener(this);
		
		connected = prefs.getBoolean("os.live_connected", false);
		// Events need both the preference (default on) and a device that reports the Bluetooth
		// feature.
		eventsEnabled =
			prefs.getBoolean("os.events_card", true)
			&&
			getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
		
		int oldInterval = refreshSeconds;
		
		String newSecondsStr = prefs.getString(
			"os.live_refresh_time",
			Integer.toString(DEFAULT_REFRESH_SECONDS));
		
		// A non-numeric preference value such as "abc" falls back to 5 seconds.
		try
		{
			refreshSeconds = Integer.parseInt(newSecondsStr);
		}
		catch(NumberFormatException e)
		{
			refreshSeconds = DEFAULT_REFRESH_SECONDS;
		}

		// intervalChanged lets execute throw away a schedule built for the old interval.
		if(oldInterval != refreshSeconds)
		{
			intervalChanged = true;
		}

		// While connected the screen is kept on and Wi-Fi sleep is disabled; stopConnection clears
		// the screen flag again.
		if(connected)
		{
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			((OSApplication) getActivity().getApplication()).disableWifiSleep();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		if((showcase != null) && showcase.isShown())
		{
			showcase.hide();
		}

		PreferenceManager
			.getDefaultSharedPreferences(getActivity())
			.unregisterOnSharedPreferenceChangeListener(this);

		// Pausing only sets paused; the "os.live_connected" preference is left as it is, so
		// onResume reconnects.
		stopConnection(true);
	}

	@Override
	public void onSharedPreferenceChanged(
		final SharedPreferences prefs,
		final String preference)
	{
		InverterConnection connection;
		
		// Only the refresh interval is handled here; other preferences are picked up in onResume
		// and bindPage.
		if(preference.equals("os.live_refresh_time"))
		{
			connection = InverterConnection.getInstance();
			
			String newSecondsStr = prefs.getString(
				"os.live_refresh_time",
				Integer.toString(DEFAULT_REFRESH_SECONDS));
			
			// The update runs under the connection's monitor, the same lock stopConnection takes
			// around its flag changes.
			synchronized(connection)
			{
				
				try
				{
					refreshSeconds = Integer.parseInt(newSecondsStr);
				}
				catch(NumberFormatException e)
				{
					refreshSeconds = DEFAULT_REFRESH_SECONDS;
				}
	
				intervalChanged = true;
	
				// The action is run and the wakeful service started after the flags change, so the
				// new interval takes effect at once rather than at the old scheduled time.
				connectionListener.executeNow();
				connection.startWakefulService();
			}
		}
	}

	/**
	 * pause true only marks the fragment paused; pause false also writes false to
	 * "os.live_connected" and clears connected only if that commit succeeds.
	 */
	private void stopConnection(final boolean pause)
	{
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		OSApplication app = (OSApplication) getActivity().getApplication();
		
		// Auto upload is switched back on whenever it is found off, whether pausing or
		// disconnecting.
		if(!app.canAutoUpload())
		{
			app.enableAutoUpload();
		}

		InverterConnection connection = InverterConnection.getInstance();
		
		synchronized(connection)
		{
			if(pause)
			{
				paused = true;
			}
			else
			{
				SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(app);
				
				if
				(
					prefs
						.edit()
						.putBoolean("os.live_connected", false)
						.commit()
				)
				{
					connected = false;
				}
			}
		
			// Triggers the action and service after the flags change, so getScheduledTime is asked
			// again with the updated state.
			connectionListener.executeNow();
			connection.startWakefulService();
		}
	}
	
	private final static int DEFAULT_REFRESH_SECONDS = 5;
	private int refreshSeconds = DEFAULT_REFRESH_SECONDS;
	/**
	 * Set by onConnectionReady and cleared at the end of execute; volatile because these flags are
	 * read from the connection's code as well as the UI thread.
	 */
	private volatile boolean updatePending = false;
	private volatile boolean intervalChanged = false;
	
	private final InverterConnection.InverterAction connectionListener = new InverterConnection.InverterAction()
	{
		// Time of the next refresh; null while disconnected, and created lazily as "now" by
		// getScheduledTime.
		private GregorianCalendar nextUpdate = null;
		
		@Override
		protected GregorianCalendar getDayArchiveStart(final InverterEntity filter)
		{
			// The day archive window is built through getEntityCalendar with HourlyCard's day
			// helpers at offset 0, i.e. the current page.
			return getEntityCalendar(filter, new DateAdjuster()
			{
				@Override
				public GregorianCalendar adjust(GregorianCalendar date)
				{
					return HourlyCard.previousDayStart(date, 0);
				}
			});
		}

		@Override
		protected GregorianCalendar getDayArchiveEnd(final InverterEntity filter)
		{
			return getEntityCalendar(filter, new DateAdjuster()
			{
				@Override
				public GregorianCalendar adjust(GregorianCalendar date)
				{
					return HourlyCard.dayStartForward(date, 0);
				}
			});
		}

		@Override
		protected GregorianCalendar getEventArchiveStart(
			final InverterEntity filter)
		{
			// Returning null for both event bounds is how the event archive is skipped when events
			// are off.
			if(!eventsEnabled)
			{
				return null;
			}
			
			return getEntityCalendar(filter, new DateAdjuster()
			{
				@Override
				public GregorianCalendar adjust(GregorianCalendar date)
				{
					return HourlyCard.previousDayStart(date, 0);
				}
			});
		}

		@Override
		protected GregorianCalendar getEventArchiveEnd(
			final InverterEntity filter)
		{
			if(!eventsEnabled)
			{
				return null;
			}
			
			return getEntityCalendar(filter, new DateAdjuster()
			{
				@Override
				public GregorianCalendar adjust(GregorianCalendar date)
				{
					return HourlyCard.dayStartForward(date, 0);
				}
			});
		}

		@Override
		public synchronized GregorianCalendar getScheduledTime()
		{
			// No time is offered while disconnected, paused or with an update already pending;
			// execute clears the pending flag again.
			if(!connected || paused || updatePending)
			{
				return null;
			}
			
			if(nextUpdate == null)
			{
				nextUpdate = new GregorianCalendar();
			}
			
			return nextUpdate;
		}

		@Override
		public Collection<InverterEntity> getInverters()
		{
			return getSelectedInverters();
		}

		@Override
		public Collection<DataFlag> getDataTypes()
		{
			// A fixed set of flags requested on every live refresh, whether or not the matching
			// cards are shown.
			return Arrays.asList(new DataFlag[] {
				DataFlag.InverterTemperature,
				DataFlag.EnergyProduction,
				DataFlag.OperationTime,
				DataFlag.SpotDCPower,
				DataFlag.SpotDCVoltage,
				DataFlag.SpotACPower,
				DataFlag.SpotACVoltage,
				DataFlag.SpotACTotalPower,
				DataFlag.DayArchiveData
			});
		}

		@Override
		public Collection<DataFlag> getOptionalDataTypes()
		{
			// Month event data is requested only when events are enabled; otherwise the superclass
			// default is used.
			return
					eventsEnabled
						? Arrays.asList(new DataFlag[] {DataFlag.EventMonthData})
						: super.getOptionalDataTypes();
		}

		@Override
		public Collection<ActionSource> getSources()
		{
			return Arrays.asList(new ActionSource[] {ActionSource.Inverter, ActionSource.PVOutput});
		}

		@Override
		protected boolean isLocationDependent()
		{
			// Location matters only for a live connection with no update already pending.
			return connected && !updatePending;
		}
		
		@Override
		public synchronized void execute()
		{
			if(connected)
			{
				// Guard time from now: max(5, refreshSeconds/2) seconds, e.g. 5 s for the default
				// 5 s interval and 30 s for a 60 s interval.
				GregorianCalendar testUpdate = new GregorianCalendar();
				testUpdate.add(GregorianCalendar.SECOND, Math.max(5, refreshSeconds/2));
				
				// While an update is pending and the interval is unchanged, an existing schedule
				// is kept unless now plus the guard time is past it.
				if(updatePending && (nextUpdate != null) && !intervalChanged && !testUpdate.after(nextUpdate))
				{
					// Keep previous schedule
				}
				else
				{
					nextUpdate = new GregorianCalendar();
					
					// Only the first selected inverter decides which scheduling rule is used.
					InverterEntity firstInverter =
							!getSelectedInverters().isEmpty()
								? getSelectedInverters().get(0)
								: null;
					
					// Check inverter method

					if(
							(firstInverter != null)
						&&
							(
									(firstInverter.getAddress() == null)
								||
									firstInverter.getAddress().trim().equals("")
							)
						&&
							firstInverter.isPVOutputConfigured()
					)
					{
						// Specify an update slightly after the PVOutput update
						
						nextUpdate.add(GregorianCalendar.MINUTE, firstInverter.getStatusInterval());
						// The next time is moved forward by the inverter's status interval and
						// passed, with that interval, to AppUtils.floorCalendarField before one
						// more minute is added.
						AppUtils.floorCalendarField(
								nextUpdate,
								GregorianCalendar.MINUTE,
								firstInverter.getStatusInterval());
						nextUpdate.add(GregorianCalendar.MINUTE, 1);
					}
					else
					{
						// Standard rate limit
						nextUpdate.add(GregorianCalendar.SECOND, LiveFragment.this.refreshSeconds);
					}
				}
			}
			else
			{
				// Disconnecting drops the schedule so a later connect starts again from a fresh
				// time in getScheduledTime.
				nextUpdate = null;
			}
			
			// Both flags are cleared on every path, including disconnect, so the next
			// onConnectionReady starts from a clean state.
			updatePending = false;
			intervalChanged = false;
		}
	};
	
	@Override
	protected InverterConnection.InverterAction getConnection()
	{
		return connectionListener;
	}
	
	@Override
	protected void onConnectionReady(final InverterConnection.InverterAction connection)
	{
		// Only readiness for this fragment's own action marks an update pending.
		if(connection == connectionListener)
		{
			updatePending = true;
		}
	}
	
	protected static class LiveState extends PageState
	{
		/**
		 * Both maps are wrapped for synchronized access and are filled by fillState and read by
		 * the cards in applyData.
		 */
		private NavigableMap<Date, StatusEntity> statuses = com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap.decorate(
				new TreeMap<Date, StatusEntity>());
		private NavigableMap<Integer, EventEntity> events = com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap.decorate(
				new TreeMap<Integer, EventEntity>());
		
		public LiveState(int pageIndex)
		{
			super(pageIndex);
		}

		// Stale when there are neither statuses nor events
		@Override
		protected boolean isStale()
		{
			return !com.workplacesystems.utilsj.collections.SyncUtils.synchronizeRead(statuses, new com.workplacesystems.utilsj.Callback<Boolean>()
			{
				@Override
				protected void evaluate()
				{
					// The loop stops after the first key, which is enough to tell an empty map
					// from a non-empty one.
					int count = 0;
					
					for(Date key : statuses.keySet())
					{
						count += 1;
						if(count > 0)
						{
							break;
						}
					}
					
					setResult(count > 0);
				}
			})
			&& com.workplacesystems.utilsj.collections.SyncUtils.synchronizeRead(statuses, new com.workplacesystems.utilsj.Callback<Boolean>()
			{
				@Override
				protected void evaluate()
				{
					int count = 0;
					
					for(Integer key : events.keySet())
					{
						count += 1;
						if(count > 0)
						{
							break;
						}
					}
					
					setResult(count == 0);
				}
			});
		}

	}
	
	protected LiveState createLiveState(int pageIndex)
	{
		return new LiveState(pageIndex);
	}
	
	protected void fillState(
		final Context context,
		final LiveState state)
	{
		 // Start and end come from resolveCalendar with HourlyCard helpers applied to this state's
		 // page index, which is always 0 here.
		 final Date startDate =
			 resolveCalendar(
				 context,
				 state.getData(),
				 new DateAdjuster()
				 {
					@Override
					public GregorianCalendar adjust(GregorianCalendar date)
					{
						return HourlyCard.dayStartOffset(date, state.getIndex());
					}
				},
				true).getTime();

		 final Date endDate =
			 resolveCalendar(
				 context,
				 state.getData(),
				 new DateAdjuster()
				 {
					@Override
					public GregorianCalendar adjust(GregorianCalendar date)
					{
						return HourlyCard.dayStartForward(date, state.getIndex());
					}
				},
				true).getTime();

		 state.setGraphRange(startDate, endDate);
		 
		 // Both bounds are exclusive: a status stamped exactly at startDate or endDate is not
		 // copied.
		 for(Map.Entry<Date, StatusEntity> entry : state.getData().getStatusEntries())
		 {
			 if(
					 (entry.getKey().after(startDate) && entry.getKey().before(endDate))
					 )
			 {
				 state.statuses.put(entry.getKey(), entry.getValue());
			 }
		 }
		 
		 // Events are copied only when enabled; they are filtered by their own time, not by their
		 // map key.
		 if(eventsEnabled)
		 {
			 for(Map.Entry<Integer, EventEntity> entry : state.getData().getEventEntries())
			 {
				 if(
						 entry.getValue().getDateTime().after(startDate)
						 && entry.getValue().getDateTime().before(endDate))
				 {
					 state.events.put(entry.getKey(), entry.getValue());
				 }
			 }
		 }
	}
	
	@Override
	protected void applyData(
			final View container,
		    final PageFragment column,
		    final Map<InverterEntity, LiveState> stateData,
		    final boolean orientationChanged)
	{
		super.applyData(container, column, stateData, orientationChanged);
		
		// Every card is offered every inverter's state; each card receives the data for each
		// inverter in turn.
		for(EntityCard card : column.getCards())
		{
			for(Map.Entry<InverterEntity, LiveState> entry : stateData.entrySet())
			{
				// Hourly and raw status cards receive statuses, events cards receive events; other
				// card types are left to the superclass.
				if (card instanceof HourlyCard)
				{
					((HourlyCard) card).updateStatus(
							entry.getKey(),
							entry.getValue().statuses);
				}

				if (card instanceof RawStatusesCard)
				{
					((RawStatusesCard) card).updateStatus(
							entry.getKey(),
							entry.getValue().statuses);
				}
				
	
				if (card instanceof EventsCard)
				{
					((EventsCard) card).updateEvents(
							entry.getKey(),
							entry.getValue().events);
				}
			}
		}
	}
	
	@Override
	protected int getInitialPageCount()
	{
		return 1;
	}
	
	@Override
	protected int getMaxPageCount()
	{
		return 1;
	}
	
	@Override
	public void onCreateOptionsMenu(
		final Menu menu,
		final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.live_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(
		final MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.menu_bluetooth:
			// The in-memory flag and screen settings change only when the preference commit
			// succeeds; refreshNow then starts a refresh without waiting.
			if
			(
				PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.edit()
					.putBoolean("os.live_connected", true)
					.commit()
			)
			{
				connected = true;
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				((OSApplication) getActivity().getApplication())
					.disableWifiSleep();
				getActivity().invalidateOptionsMenu();
				refreshNow();
			}
			return true;
		case R.id.menu_bluetooth_disconnect:
			// A real disconnect, unlike onPause, clears the stored preference.
			stopConnection(false);
			getActivity().invalidateOptionsMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(
		final Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		AppActivity activity = (AppActivity) getActivity();
		boolean haveInverters = !getSelectedInverters().isEmpty();
		// Despite its name, this is true while an in-app purchase is in progress, which hides both
		// connect and disconnect items.
		boolean enableBluetooth = activity != null ? activity.isIapInProgress() : false;
		// Outside a purchase and with inverters selected, exactly one of connect or disconnect is
		// visible, chosen by connected.
		menu.findItem(R.id.menu_bluetooth).setVisible(!enableBluetooth && !connected && haveInverters);
		menu.findItem(R.id.menu_bluetooth_disconnect).setVisible(!enableBluetooth && connected && haveInverters);

		if(activity != null)
		{
			activity.getToolbarController().setupMenu(menu);
		}
		
		// The showcase is created once per fragment; later calls skip it because the field is no
		// longer null.
		if(!enableBluetooth && haveInverters && (showcase == null) && (activity != null))
		{
			final Toolbar toolbar = activity.getToolbarController().getToolbar();
			
			com.github.amlcurran.showcaseview.targets.Target target = new com.github.amlcurran.showcaseview.targets.Target()
			{
				@Override
				public Point getPoint()
				{
					// The point is looked up each time it is asked for, so it follows whichever
					// item is currently visible.
					if(connected)
					{
						return new com.github.amlcurran.showcaseview.targets.ViewTarget(toolbar.findViewById(R.id.menu_bluetooth_disconnect))
							.getPoint();
					}
					else
					{
						return new com.github.amlcurran.showcaseview.targets.ViewTarget(toolbar.findViewById(R.id.menu_bluetooth))
							.getPoint();
					}
				}
			};
			
			showcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(getActivity())
				.setTarget(target)
				.setContentTitle(R.string.live_refresh_sc)
				.setContentText(R.string.live_refresh_sc_detail)
				.singleShot( 10001L)
				.hideOnTouchOutside()
				.withMaterialShowcase()
				.setShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener()
				{
					
					@Override
					public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
					{
					}
					
					@Override
					public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
					{
					}
					
					@Override
					public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
					{
					}
					
					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent event)
					{
					}
				})
				.build();
			
			activity.showShowcase(showcase);
		}
	}
	
	public static class ColumnFragment extends PageFragment
	{
		@Override
		public void bindViews(View view)
		{
			super.bindViews(view);

			SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(view.getContext());
			
			boolean multicolumn = prefs.getBoolean(
					"os.live_dual_column",
					UiUtils.isLargeScreen(view.getContext()));
			
			
			((LiveFragment) getParentFragment()).connected =
				prefs.getBoolean("os.live_connected", false);
			
			// Two columns only in landscape with the dual-column preference, matching the
			// HourlyCard sizing in bindPage.
			if
			(
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				&&
				multicolumn
			)
			{
				((StaggeredGridLayoutManager)getListView().getLayoutManager()).setSpanCount(2);
			}
			else
			{
				((StaggeredGridLayoutManager)getListView().getLayoutManager()).setSpanCount(1);
			}
		}
	}
}
