/*
 * Shows one week of inverter output per page by pairing a month-archive data request with
 * week-sized date windows. The anonymous `InverterAction` asks the inverter, PVOutput or local
 * storage for month-archive data, plus optional energy production, for the selected inverters. The
 * span it requests covers every loaded page. `createState` makes an empty `WeeklyPage` and
 * `loadState` fills it with the outputs that fall inside that page's week range. `bindPage` keeps
 * the page's cards and the recycler adapter in step, and `applyData` then passes each inverter's
 * filtered entries to those cards.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.RawOutputsCard;
import au.com.daldarex.solar.android.cards.WeeklyCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import com.workplacesystems.utilsj.Callback;
import com.workplacesystems.utilsj.collections.SyncUtils;
import com.workplacesystems.utilsj.collections.decorators.SynchronizedNavigableMap;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class WeeklyFragment extends AbstractFragment<AbstractFragment.PageState> {

    /**
     * The date range and source list this action returns decide what gets fetched. `execute` has
     * no body.
     */
    private final InverterConnection.InverterAction connection = new InverterConnection.InverterAction() {
        @Override
        public GregorianCalendar getScheduledTime() {
            return null;
        }

        @Override
        public Collection<InverterData.DataFlag> getDataTypes() {
            return Arrays.asList(InverterData.DataFlag.MonthArchiveData);
        }

        @Override
        public Collection<InverterData.DataFlag> getOptionalDataTypes() {
            return Arrays.asList(InverterData.DataFlag.EnergyProduction);
        }

        @Override
        public Collection<ActionSource> getSources() {
            return Arrays.asList(ActionSource.Inverter, ActionSource.PVOutput, ActionSource.Local);
        }

        // The archive start comes from the highest loaded page index through
        // `WeeklyCard.getPreviousWeekStart`, and the end from the lowest index through
        // `getWeekRangeEnd`. Both are applied to the inverter's reference calendar, so one request
        // reaches every currently loaded week.
        @Override
        protected GregorianCalendar getMonthArchiveStart(final InverterEntity inverter) {
            return getEntityCalendar(inverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar reference) {
                    return WeeklyCard.getPreviousWeekStart(reference, getMaxLoadedPage());
                }
            });
        }

        @Override
        protected GregorianCalendar getMonthArchiveEnd(final InverterEntity inverter) {
            return getEntityCalendar(inverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar reference) {
                    return WeeklyCard.getWeekRangeEnd(reference, getMinLoadedPage());
                }
            });
        }


        @Override
        public Collection<InverterEntity> getInverters() {
            return getSelectedInverters();
        }

        @Override
        public void execute() {

        }
    };

    /**
     * Each page number gets a fresh `WeeklyPage` from `hasPageLoaded`, which is what lets
     * `loadState` cast its argument without a check.
     */
    @Override
    protected PageState createState(int pageNumber) {
        return hasPageLoaded(pageNumber);
    }

    @Override
    protected void loadState(Context context, PageState state) {
        // The cast holds only for states built by `createState`; any other `PageState` subtype
        // would throw `ClassCastException` here.
        WeeklyPage page = (WeeklyPage)state;

        fillPage(context, page);
    }

    @Override
    public String getScreenName() {
        return "WeeklyFragment";
    }

    @Override
    protected InverterConnection.InverterAction getConnection() {
        return connection;
    }

    @Override
    protected int getInitialPageCount() {
        // Opens with two pages when the application reports extended data, otherwise one.
        return ((OSApplication)getActivity().getApplication()).hasExtendedData() ? 2 : 1;
    }

    @Override
    protected int getPreloadBefore() {
        return 1;
    }

    @Override
    protected int getPreloadAfter() {
        return 1;
    }

    /**
     * The index is the number of weeks between the unadjusted reference calendar and the given
     * date. Passing a null inverter means no inverter-specific reference is asked for.
     */
    @Override
    protected int getPageIndexFor(final GregorianCalendar date) {
        return WeeklyCard.countWeeksBetween(getEntityCalendar(null, new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return reference;
            }
        }), date);
    }


    /**
     * Builds a new empty page for the number; it never looks for one that already exists.
     */
    protected WeeklyPage hasPageLoaded(int pageNumber) {
        return new WeeklyPage(pageNumber);
    }

    /**
     * Both ends come from `resolveCalendar` applied to the page's own data, shifted by the page
     * index through `getWeekRangeStart` and `getWeekRangeEnd`. The same bounds set the graph range
     * and filter the outputs, so the chart and the entries always agree.
     */
    protected void fillPage(final Context context, final WeeklyPage page) {
        Date start = resolveCalendar(context, page.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return WeeklyCard.getWeekRangeStart(reference, page.getIndex());
            }
        }, true).getTime();
        Date end = resolveCalendar(context, page.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return WeeklyCard.getWeekRangeEnd(reference, page.getIndex());
            }
        }, true).getTime();

        page.setGraphRange(start, end);

        // Keep only outputs strictly inside the page's date range
        for (Map.Entry<Date, OutputEntity> output : page.getData().getOutputEntries()) {
            // `after` and `before` both exclude equality. If the week starts at Monday 00:00, an
            // output keyed exactly Monday 00:00 is not copied.
            if (output.getKey().after(start) && output.getKey().before(end)) {
                page.entries.put(output.getKey(), output.getValue());
            }
        }
    }

    @Override
    protected void bindPage(View view, PageFragment page, boolean refresh, boolean animate) {
        List<EntityCard> newCards = new ArrayList<>();
        List<EntityCard> removeRawCards = new ArrayList<>();

        // A `WeeklyCard` is created only once per page; a refresh never adds one.
        if (page.getCardsOfType(WeeklyCard.class).isEmpty() && !refresh) {
            String host = null;

            // The system name is shown only when exactly one inverter is selected out of several,
            // so the card can say which system it covers. Otherwise `host` stays null.
            if (getSelectedInverters().size() == 1 && hasMultipleInverters(view.getContext())) {
                host = getSelectedInverters().get(0).getSystemName();
            }

            newCards.add(new WeeklyCard(view.getContext(), page, host));
        }

        SharedPreferences reader = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // The raw-data preference defaults to off. While it is off, any raw card already on the
        // page is removed, which also covers the setting being switched off after the card was
        // added.
        if (reader.getBoolean("os.raw_data_card", false)) {
            if (page.getCardsOfType(RawOutputsCard.class).isEmpty() && !refresh) {
                newCards.add(new RawOutputsCard(view.getContext(), page));
            }
        }
        else {
            removeRawCards.addAll(page.getCardsOfType(RawOutputsCard.class));
        }

        // The page's card list is changed first and the adapter gets the same additions and
        // removals, so the two stay matched.
        page.addCards(newCards);
        page.removeCards(removeRawCards);

        CardArrayRecyclerViewAdapter adapter = initCardAdapter(view, animate);

        adapter.addAll(newCards);

        for (EntityCard card : removeRawCards) {
            adapter.remove(card);
        }
    }

    @Override
    protected void applyData(View view, PageFragment page, Map pageData, boolean animate) {
        super.applyData(view, page, pageData, animate);

        // Every card is updated once for every inverter entry in `pageData`. Each key must be an
        // `InverterEntity` and each value a `WeeklyPage`, or the casts throw.
        for (EntityCard card : page.getCards()) {
            for (Map.Entry entry : (Set<Map.Entry>) pageData.entrySet()) {
                if (card instanceof WeeklyCard) {
                    ((WeeklyCard) card).updateOutput((InverterEntity) entry.getKey(), ((WeeklyPage) entry.getValue()).entries);
                }

                if (card instanceof RawOutputsCard) {
                    ((RawOutputsCard) card).updateOutput((InverterEntity) entry.getKey(), ((WeeklyPage) entry.getValue()).entries);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.date_nav_menu, menu);
    }

    protected static class WeeklyPage extends PageState {

        /**
         * Sorted by date and wrapped for synchronized access; `fillPage` writes to it and the
         * cards read it.
         */
        private NavigableMap<Date, OutputEntity> entries = SynchronizedNavigableMap.decorate(new TreeMap<Date, OutputEntity>());

        public WeeklyPage(int page) {
            super(page);
        }

        /**
         * A page counts as stale while it holds no entries; the check runs under the map's
         * synchronized read.
         */
        @Override
        protected boolean isStale() {
            return SyncUtils.synchronizeRead(entries, new Callback<Boolean>() {
                @Override
                protected void evaluate() {
                    setResult(!entries.keySet().iterator().hasNext());
                }
            });
        }
    }

}
