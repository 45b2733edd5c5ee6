/*
 * Shows inverter status readings in pages of one day each, with each page index counted in days
 * from the entity's reference calendar. The embedded connection action asks the inverter, PVOutput
 * and local sources for day archive data, with energy production as optional. It bases its range
 * on the highest and lowest loaded page indices. loadStatuses fills each page's HourlyState with
 * statuses stamped inside that day's range. bindPage places an HourlyCard, plus a RawStatusesCard
 * when a preference is on, and applyData hands each inverter's status map to both card types.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.HourlyCard;
import au.com.daldarex.solar.android.cards.RawStatusesCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import com.workplacesystems.utilsj.Callback;
import com.workplacesystems.utilsj.collections.SyncUtils;
import com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class HourlyFragment extends AbstractFragment<AbstractFragment.PageState> {
	/**
	 * Unlike the events action, this one does not override the access level, so the inherited one
	 * applies.
	 */
	private final InverterConnection.InverterAction connection = new InverterConnection.InverterAction() {
		@Override
		protected GregorianCalendar getDayArchiveStart(InverterEntity inverter)
		{
			return getEntityCalendar(inverter, new DateAdjuster() {
				@Override
				public GregorianCalendar adjust(GregorianCalendar c)
				{
					// The start bound is derived from the highest loaded page index through
					// HourlyCard.previousDayStart.
					return HourlyCard.previousDayStart(c, getMaxLoadedPage());
				}
			});
		}

		@Override
		protected GregorianCalendar getDayArchiveEnd(InverterEntity inverter)
		{
			return getEntityCalendar(inverter, new DateAdjuster() {
				@Override
				public GregorianCalendar adjust(GregorianCalendar c)
				{
					// The end bound uses the lowest loaded page index with dayStartForward, the
					// same helper that loadStatuses uses for a page's end.
					return HourlyCard.dayStartForward(c, getMinLoadedPage());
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
			return Arrays.asList(InverterData.DataFlag.DayArchiveData);
		}

		@Override
		public Collection<InverterData.DataFlag> getOptionalDataTypes()
		{
			// Energy production is listed as optional, separate from the required day archive
			// data.
			return Arrays.asList(InverterData.DataFlag.EnergyProduction);
		}

		@Override
		public Collection<ActionSource> getSources()
		{
			// PVOutput is listed here as an extra source beside the inverter and local data.
			return Arrays.asList(ActionSource.Inverter, ActionSource.PVOutput, ActionSource.Local);
		}

		@Override
		public void execute()
		{
			// No action required
		}
	};

	/**
	 * Each new page index gets an empty HourlyState through hasPageLoaded, which loadStatuses
	 * fills later.
	 */
	@Override
	protected PageState createState(int page)
	{
		return hasPageLoaded(page);
	}

	@Override
	protected void loadState(Context context, PageState state)
	{
		loadStatuses(context, (HourlyState) state);
	}

	@Override
	public String getScreenName()
	{
		return "HourlyFragment";
	}

	@Override
	protected InverterConnection.InverterAction getConnection()
	{
		return connection;
	}

	@Override
	protected int getPageIndexFor(GregorianCalendar time)
	{
		// One page per day: the index is the day count from the unadjusted reference calendar,
		// fetched with a null inverter, to the given time.
		return HourlyCard.daysBetween(getEntityCalendar(null, new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar calendar)
			{
				// No adjustment required
				return calendar;
			}
		}), time);
	}

	protected HourlyState hasPageLoaded(final int index)
	{
		return new HourlyState(index);
	}

	protected void loadStatuses(Context context, final HourlyState state)
	{
		// Both bounds come from the same page index: the start from dayStartOffset and the end
		// from dayStartForward. The pair is also saved as the graph range.
		Date startTime = resolveCalendar(context, state.getData(), new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar c)
			{
				return HourlyCard.dayStartOffset(c, state.getIndex());
			}
		}, true).getTime();
		Date endTime = resolveCalendar(context, state.getData(), new DateAdjuster() {
			@Override
			public GregorianCalendar adjust(GregorianCalendar c)
			{
				return HourlyCard.dayStartForward(c, state.getIndex());
			}
		}, true).getTime();
		state.setGraphRange(startTime, endTime);
		// Collect the statuses that fall strictly inside the page's range
		for (Map.Entry<Date, StatusEntity> entry : state.getData().getStatusEntries())
		{
			// Both ends are exclusive. For example, if startTime is midnight, a reading stamped
			// exactly 00:00:00.000 is left out of this page.
			if (entry.getKey().after(startTime) && entry.getKey().before(endTime))
			{
				// Keys are the status timestamps, so the sorted map holds the page's readings in
				// time order.
				state.statuses.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	protected void bindPage(View rootView, PageFragment fragment, boolean mainContent, boolean updateAdapter)
	{
		ArrayList<EntityCard> addCards = new ArrayList<EntityCard>();
		ArrayList<EntityCard> removeCards = new ArrayList<EntityCard>();

		if (fragment.getCardsOfType(HourlyCard.class).isEmpty() && !mainContent)
		{
			// A system name is passed only when exactly one inverter is selected and
			// hasMultipleInverters is true. In every other case the card gets null.
			String systemName = getSelectedInverters().size() == 1 && hasMultipleInverters(rootView.getContext()) ? getSelectedInverters().get(0).getSystemName() : null;
			addCards.add(new HourlyCard(rootView.getContext(), fragment, systemName));
		}

		// The raw data card follows the os.raw_data_card preference, which defaults to off. If the
		// preference is off when the page is rebound, any raw card already present is queued for
		// removal.
		if (PreferenceManager.getDefaultSharedPreferences(rootView.getContext()).getBoolean("os.raw_data_card", false))
		{
			if (fragment.getCardsOfType(RawStatusesCard.class).isEmpty() && !mainContent)
			{
				addCards.add(new RawStatusesCard(rootView.getContext(), fragment));
			}
		}
		else
		{
			removeCards.addAll(fragment.getCardsOfType(RawStatusesCard.class));
		}

		fragment.addCards(addCards);
		fragment.removeCards(removeCards);

		// The adapter receives the same additions and removals just applied to the fragment's card
		// list.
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
		// After the base data, each HourlyCard and RawStatusesCard gets every inverter's status
		// map. For a given inverter, both cards receive the same map instance.
		super.applyData(rootView, fragment, map, mainContent);
		for (EntityCard card : fragment.getCards())
		{
			for (Map.Entry<InverterEntity, ? extends PageState> entry : map.entrySet())
			{
				if (card instanceof HourlyCard)
				{
					((HourlyCard) card).updateStatus(entry.getKey(), ((HourlyState) entry.getValue()).statuses);
				}
				if (card instanceof RawStatusesCard)
				{
					((RawStatusesCard) card).updateStatus(entry.getKey(), ((HourlyState) entry.getValue()).statuses);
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
	 * Per-page holder of the status readings inside the page's day range, keyed by timestamp.
	 */
	protected static class HourlyState extends PageState
	{
		private NavigableMap<Date, StatusEntity> statuses = SynchronizedNavigableMap.decorate(new TreeMap<Date, StatusEntity>());// Synchronized map to collate results

		public HourlyState(int index)
		{
			super(index);
		}

		@Override
		protected boolean isStale()
		{
			// Stale while no statuses have been collected
			return SyncUtils.synchronizeRead(statuses, new Callback<Boolean>() {
				@Override
				protected void evaluate()
				{
					setResult(!statuses.keySet().iterator().hasNext());
				}
			});
		}
	}
}
