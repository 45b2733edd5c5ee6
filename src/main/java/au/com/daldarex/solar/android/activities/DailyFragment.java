/*
 * Shows one month of daily output per page for the selected inverters. The listener asks for
 * month-archive data, with energy production as optional data, from the inverter, PVOutput or
 * local sources. The archive window it asks for follows the highest and lowest loaded page
 * indexes. loadPage works out a page's month bounds and copies the output samples that fall inside
 * them into the page's sorted map. bindPage adds a DailyCard and, when the raw-data preference is
 * on, a RawOutputsCard, and applyData then hands each inverter's map to those cards. A page counts
 * as stale while its map is empty.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.DailyCard;
import au.com.daldarex.solar.android.cards.RawOutputsCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.InverterData;

import com.workplacesystems.utilsj.collections.SyncUtils;
import com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap;
import com.workplacesystems.utilsj.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DailyFragment extends AbstractFragment<AbstractFragment.PageState> {

    /**
     * Listener that tells the connection which inverters, data types and sources this fragment
     * needs.
     */
    private final InverterConnection.DataListener connection = new InverterConnection.DataListener() {
        @Override
        protected GregorianCalendar getMonthArchiveStart(InverterEntity inverter) {
            // The request start comes from the inverter's calendar, moved back by DailyCard
            // according to the highest loaded page index, so loading more pages changes the start
            // that is asked for.
            return getEntityCalendar(inverter, new AbstractFragment.DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar calendar) {
                    return DailyCard.previousMonthStart(calendar, getMaxLoadedPage());
                }
            });
        }

        @Override
        protected GregorianCalendar getMonthArchiveEnd(InverterEntity inverter) {
            // The end of the range uses the lowest loaded page index, so the range covers every
            // page loaded so far.
            return getEntityCalendar(inverter, new AbstractFragment.DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar calendar) {
                    return DailyCard.monthStartForward(calendar, getMinLoadedPage());
                }
            });
        }

        @Override
        public GregorianCalendar getScheduledTime() {
            return null;
        }

        @Override
        public Collection<InverterEntity> getInverters() {
            return getSelectedInverters();
        }

        @Override
        public Collection<InverterData.DataFlag> getDataTypes() {
            // Month archive data is required, while energy production at 74 is only optional.
            return Arrays.asList(
                    InverterData.DataFlag.MonthArchiveData
            );
        }

        @Override
        public Collection<InverterData.DataFlag> getOptionalDataTypes() {
            return Arrays.asList(
                    InverterData.DataFlag.EnergyProduction
            );
        }

        @Override
        public Collection<ActionSource> getSources() {
            return Arrays.asList(
                    ActionSource.Inverter,
                    ActionSource.PVOutput,
                    ActionSource.Local
            );
        }

        @Override
        public void execute() {

        }
    };

    @Override
    protected PageState createState(int calendar) {
        // Builds a new, empty DailyPage for the index; its samples are filled later by loadState.
        return hasPageLoaded(calendar);
    }

    @Override
    protected void loadState(Context context, PageState state) {
        // The cast relies on the state coming from createState, which here only makes DailyPage
        // objects; any other PageState would throw ClassCastException.
        loadPage(context, (DailyPage)state);
    }

    @Override
    public String getScreenName() {
        return "DailyFragment";
    }

    @Override
    protected InverterConnection.DataListener getConnection() {
        return connection;
    }

    @Override
    protected int getInitialPageCount() {
        // Starts with two month pages and preloads one page on each side of the visible one.
        return 2;
    }

    @Override
    protected int getPreloadBefore() {
        return 1;
    }

    @Override
    protected int getPreloadAfter() {
        return 1;
    }

    @Override
    protected int getPageIndexFor(GregorianCalendar calendar) {
        // The identity adjuster returns the base calendar unchanged, so the index is the month
        // distance from that base to the requested date, as computed by DailyCard.monthsBetween.
        return DailyCard.monthsBetween(getEntityCalendar(null, new AbstractFragment.DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar calendar) {
                return calendar;
            }
        }), calendar);
    }

    protected DailyPage hasPageLoaded(int pageIndex) {
        return new DailyPage(pageIndex);
    }

    protected void loadPage(Context context, final DailyPage page) {
        // Lower bound of the page's window, worked out from the page index through
        // DailyCard.monthStartOffset.
        Date prevMonthStart =  resolveCalendar(context, page.getData(), new AbstractFragment.DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar calendar) {
                return DailyCard.monthStartOffset(calendar, page.getIndex());
            }
        }, true).getTime();
        // Upper bound of the same window, from DailyCard.monthStartForward with the same index.
        // Together the two bounds form the graph range and the sample filter below.
        Date monthStart =  resolveCalendar(context, page.getData(), new AbstractFragment.DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar calendar) {
                return DailyCard.monthStartForward(calendar, page.getIndex());
            }
        }, true).getTime();

        // The graph range is set before the samples are copied, so the cards get the page's full
        // span even when no samples fall inside it.
        page.setGraphRange(prevMonthStart, monthStart);

        for(Map.Entry<Date, OutputEntity> sample : page.getData().getOutputEntries()) {
            // Both tests are strict, so a sample stamped exactly at prevMonthStart or exactly at
            // monthStart is left out of this page.
            if (sample.getKey().after(prevMonthStart) && sample.getKey().before(monthStart)) {
                // Writes straight into the page's synchronized map. Because it is keyed by date, a
                // repeated timestamp overwrites the earlier sample.
                page.values.put(sample.getKey(), sample.getValue());
            }
        }
    }

    @Override
    protected void bindPage(View layoutView, PageFragment page, boolean archive, boolean dualColumn) {
        // moveCards collects cards to add to both the page and the adapter, and removeCards
        // collects cards to take out of both.
        ArrayList<EntityCard> moveCards = new ArrayList<>();
        ArrayList<EntityCard> removeCards = new ArrayList<>();

        // A DailyCard is only created when the page has none and this is not an archive bind, so
        // binding again does not duplicate it.
        if (page.getCardsOfType(DailyCard.class).isEmpty() && !archive) {
            // A system name is shown only when exactly one inverter is selected and the app has
            // several. For example, 1 selected out of 3 shows that system's name, while 2 selected
            // gives null.
            String name = getSelectedInverters().size() == 1 && hasMultipleInverters(layoutView.getContext())
                    ? getSelectedInverters().get(0).getSystemName()
                    : null ;
            moveCards.add(new DailyCard(layoutView.getContext(), page, name));
        }

        // The "os.raw_data_card" preference defaults to false. Turning it off takes any existing
        // RawOutputsCard off the page and out of the adapter.
        if (PreferenceManager.getDefaultSharedPreferences(layoutView.getContext()).getBoolean("os.raw_data_card", false)) {
            if (page.getCardsOfType(RawOutputsCard.class).isEmpty() && !archive) {
                moveCards.add(new RawOutputsCard(layoutView.getContext(), page));
            }
        } else {
            removeCards.addAll(page.getCardsOfType(RawOutputsCard.class));
        }

        // The page's own card list is updated first; the adapter is then given the same additions
        // and removals.
        page.addCards(moveCards);
        page.removeCards(removeCards);

        it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter adapter = initCardAdapter(layoutView, dualColumn);
        adapter.addAll(moveCards);
        for (EntityCard rawCard : removeCards) {
            adapter.remove(rawCard);
        }
    }

    @Override
    protected void applyData(View layoutView, PageFragment page, Map<InverterEntity, PageState> entities, boolean dualColumn) {
        // The base class applies its data before the card-specific updates below.
        super.applyData(layoutView, page, entities, dualColumn);

        // Every card is updated once per inverter entry. With two inverters selected, a DailyCard
        // gets two updateOutput calls, each with that inverter's sample map. The cast assumes
        // every state is a DailyPage.
        for(EntityCard card : page.getCards()) {
            for(Map.Entry<InverterEntity, PageState> entity : entities.entrySet()) {
                if (card instanceof DailyCard)
                    ((DailyCard)card).updateOutput(entity.getKey(), ((DailyPage)entity.getValue()).values);
                if (card instanceof RawOutputsCard)
                    ((RawOutputsCard)card).updateOutput(entity.getKey(), ((DailyPage)entity.getValue()).values);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Adds the date navigation items after whatever the base class put in the menu.
        inflater.inflate(R.menu.date_nav_menu, menu);
    }

    /**
     * Page state holding one month of output samples keyed by timestamp.
     */
    protected static class DailyPage extends PageState {

        /**
         * The TreeMap keeps the samples in date order, and the synchronized decorator guards it,
         * because loadPage writes it and isStale and applyData read it.
         */
        private NavigableMap<Date, OutputEntity> values = SynchronizedNavigableMap.decorate(new TreeMap<Date, OutputEntity>());

        public DailyPage(int index) {
            super(index);
        }

        @Override
        protected boolean isStale() {
            // Reads under the map's lock through SyncUtils. The page is stale while the map has no
            // keys, for example before loadPage has copied any sample in range.
            return SyncUtils.synchronizeRead(values, new Callback<Boolean>() {
                @Override
                protected void evaluate() {
                    setResult(!values.keySet().iterator().hasNext());
                }
            });
        }
    }
}
