/*
 * Shows inverter events in pages of one month each, with each page index counted in months from
 * the entity's reference calendar. The embedded connection action asks inverter and local sources
 * for event month data. It bases its archive bounds on the highest and lowest loaded page indices,
 * and needs installer access only for spinner item 1. loadEvents fills each page's EventsState
 * with the events inside that month's range, bindPage adds the EventsCards, and applyData passes
 * every inverter's event map to them.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import au.com.daldarex.solar.ConnectionConfig;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.EventsCard;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class EventsFragment extends AbstractFragment<AbstractFragment.PageState> {
	/**
	 * The base fragment consults this action for what to fetch. Its archive bounds are recomputed
	 * from the loaded pages on each call, so the requested range follows whichever pages are
	 * loaded at that moment.
	 */
	private final InverterConnection.InverterAction connection = new InverterConnection.InverterAction() {
		@Override
		protected GregorianCalendar getEventArchiveStart(InverterEntity inverter)
		{
			// The start bound comes from the highest loaded page index, passed to
			// EventsCard.firstOfPreviousMonth together with this inverter's calendar.
			return getEntityCalendar(inverter, new DateAdjuster() {
				@Override
				public GregorianCalendar adjust(GregorianCalendar c)
				{
					return EventsCard.firstOfPreviousMonth(c, getMaxLoadedPage());
				}
			});
		}

		@Override
		protected GregorianCalendar getEventArchiveEnd(InverterEntity inverter)
		{
			// The end bound uses the lowest loaded page index with firstOfMonthForward, the same
			// EventsCard helper that loadEvents uses for a page's end.
			return getEntityCalendar(inverter, new DateAdjuster() {
				@Override
				public GregorianCalendar adjust(GregorianCalendar c)
				{
					return EventsCard.firstOfMonthForward(c, getMinLoadedPage());
				}
			});
		}

		@Override
		public GregorianCalendar getScheduledTime()
		{
			return null;
		}

		@Override
		public Collection<InverterEntity> getInverters()
		{
			return getSelectedInverters();
		}

		@Override
		public Collection<InverterData.DataFlag> getDataTypes()
		{
			// Only event month data is requested, and no optional data types are declared.
			return Arrays.asList(InverterData.DataFlag.EventMonthData);
		}

		@Override
		public Collection<ActionSource> getSources()
		{
			return Arrays.asList(ActionSource.Inverter, ActionSource.Local);
		}

		@Override
		public void execute()
		{
			// No action required
		}

		@Override
		protected ConnectionConfig.AccessLevel getAccessLevel()
		{
			// Spinner item 1 requires installer-level access
			return getSpinnerItem() == 1 ? ConnectionConfig.AccessLevel.Installer : ConnectionConfig.AccessLevel.User;
		}
	};

	/**
	 * Each new page index gets an empty EventsState through hasPageLoaded, and loadState fills it
	 * later.
	 */
	@Override
	protected PageState createState(int page)
	{
		return hasPageLoaded(page);
	}

	@Override
	protected void loadState(Context context, PageState state)
	{
		// The cast holds because createState gets its states from hasPageLoaded, which returns
		// EventsState.
		loadEvents(context, (EventsState) state);
	}

	@Override
	public String getScreenName()
	{
		return "EventsFragment";
	}

	@Override
	protected InverterConnection.InverterAction getConnection()
	{
		return connection;
	}

	@Override
	protected int getInitialPageCount()
	{
		return 2;
	}

	@Override
	protected int getPreloadBefore()
	{
		return 1;
	}

	@Override
	protected int getPreloadAfter()
	{
		return 1;
	}

	@Override
	protected int getPageIndexFor(GregorianCalendar time)
	{
		// The page index is the month count from the unadjusted reference calendar, fetched with a
		// null inverter, to the given time, so each page covers one month.
		return EventsCard.monthsBetween(getEntityCalendar(null, new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar calendar)
			{
				// No adjustment required
				return calendar;
			}
		}), time);
	}

	protected EventsState hasPageLoaded(final int index)
	{
		return new EventsState(index);
	}

	protected void loadEvents(Context context, final EventsState state)
	{
		// Both bounds come from the same page index: the start from firstOfMonthBack and the end
		// from firstOfMonthForward. The pair is also stored as the page's graph range.
		Date startTime = resolveCalendar(context, state.getData(), new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar c)
			{
				return EventsCard.firstOfMonthBack(c, state.getIndex());
			}
		}, true).getTime();
		Date endTime = resolveCalendar(context, state.getData(), new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar c)
			{
				return EventsCard.firstOfMonthForward(c, state.getIndex());
			}
		}, true).getTime();
		state.setGraphRange(startTime, endTime);
		// Collect the events that fall strictly inside the page's range
		for (Map.Entry<Integer, EventEntity> entry : state.getData().getEventEntries())
		{
			// Both bounds are exclusive, so an event stamped exactly at startTime or at endTime is
			// not collected for this page.
			if (entry.getValue().getDateTime().after(startTime) && entry.getValue().getDateTime().before(endTime))
			{
				// Entries keep their integer key from the source data, so the sorted map orders
				// events by that key rather than by timestamp.
				state.events.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	protected void bindPage(View rootView, PageFragment fragment, boolean mainContent, boolean updateAdapter)
	{
		ArrayList<EntityCard> addCards = new ArrayList<EntityCard>();
		ArrayList<EntityCard> removeCards = new ArrayList<EntityCard>();

		// Inverter names are shown when more than one inverter is selected, or when
		// hasMultipleInverters reports several for this context.
		boolean displayInverterNames = getSelectedInverters().size() > 1 || hasMultipleInverters(rootView.getContext());
		for (final InverterEntity entity : getSelectedInverters())
		{
			// An inverter whose address is null, empty or only whitespace gets no events card.
			if (entity.getAddress() != null && !entity.getAddress().trim().equals(""))
			{
				// Main content pages get no card, and neither does a page that already holds an
				// EventsCard.
				if (fragment.getCardsOfType(EventsCard.class).isEmpty() && !mainContent)
				{
					boolean displayTitle = displayInverterNames;
					addCards.add(new EventsCard(rootView.getContext(), false, fragment, entity, displayTitle));
				}
			}
		}

		// The fragment's card list and the adapter get the same additions and removals, so the two
		// stay in step.
		fragment.addCards(addCards);
		fragment.removeCards(removeCards);

		it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter adapter = initCardAdapter(rootView, updateAdapter);
		adapter.addAll(addCards);
		for (EntityCard card : removeCards)
		{
			adapter.remove(card);
		}
	}

	@Override
	protected void applyData(View rootView, PageFragment fragment, Map<InverterEntity, PageState> map, boolean mainContent)
	{
		// Base data is applied first. Then each EventsCard receives every inverter's event map,
		// together with the inverter it belongs to.
		super.applyData(rootView, fragment, map, mainContent);
		for (EntityCard card : fragment.getCards())
		{
			for (Map.Entry<InverterEntity, ? extends PageState> entry : map.entrySet())
			{
				if (card instanceof EventsCard)
				{
					((EventsCard) card).updateEvents(entry.getKey(), ((EventsState) entry.getValue()).events);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.date_nav_menu, menu);
	}

	/**
	 * Per-page holder for the events that fall inside the page's month range.
	 */
	protected static class EventsState extends PageState
	{
		private NavigableMap<Integer, EventEntity> events = SynchronizedNavigableMap.decorate(new TreeMap<Integer, EventEntity>());// Synchronized map to collate results

		public EventsState(int page)
		{
			super(page);
		}

		@Override
		protected boolean isStale()
		{
			// Always returns false, unlike the hourly page state, which reports stale while it is
			// empty.
			return false;
		}
	}
}
