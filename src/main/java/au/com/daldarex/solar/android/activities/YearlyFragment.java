/*
 * Shows yearly output periods, one per page, by requesting month-archive data and cutting it into
 * period windows worked out from the application. The anonymous `InverterAction` requests
 * month-archive data, plus optional energy production, from the inverter, PVOutput or local
 * storage for the selected inverters. Its archive bounds span every loaded page. `onCreate` stores
 * the `OSApplication` that every `YearlyCard` period calculation needs, so period math only works
 * after it has run. `createState` and `loadState` build and fill a `YearlyPage` with in-range
 * outputs, `bindPage` manages the cards, and `applyData` passes each inverter's entries to them.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import au.com.daldarex.solar.android.cards.YearlyCard;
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

public class YearlyFragment extends AbstractFragment<AbstractFragment.PageState> {

    /**
     * Set in `onCreate` and read by the connection callbacks, `getPageIndexFor` and `fillPage`. It
     * is `volatile` so those reads see the stored reference; before `onCreate` it is null.
     */
    private volatile OSApplication app;

    /**
     * Defines what data is fetched and over what dates; `execute` does nothing.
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

        // The start is the period before the highest loaded page, from
        // `YearlyCard.getPreviousPeriodStart`. The end is the period start of the lowest loaded
        // page. One fetch therefore covers all loaded periods.
        @Override
        protected GregorianCalendar getMonthArchiveStart(final InverterEntity inverter) {
            return getEntityCalendar(inverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar reference) {
                    return YearlyCard.getPreviousPeriodStart(app, reference, getMaxLoadedPage());
                }
            });
        }

        @Override
        protected GregorianCalendar getMonthArchiveEnd(final InverterEntity inverter) {
            return getEntityCalendar(inverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(GregorianCalendar reference) {
                    return YearlyCard.getPeriodStart(app, reference, getMinLoadedPage());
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
     * `hasPageLoaded` always returns a new `YearlyPage`, and `loadState` depends on that.
     */
    @Override
    protected PageState createState(int pageNumber) {
        return hasPageLoaded(pageNumber);
    }

    @Override
    protected void loadState(Context context, PageState state) {
        // Only states made by `createState` reach this cast safely; other `PageState` types would
        // throw `ClassCastException`.
        YearlyPage page = (YearlyPage)state;

        fillPage(context, page);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Fills in `app` before any period calculation can use it.
        this.app = (OSApplication)getActivity().getApplication();
    }

    @Override
    public String getScreenName() {
        return "YearlyFragment";
    }

    @Override
    protected InverterConnection.InverterAction getConnection() {
        return connection;
    }

    @Override
    protected int getInitialPageCount() {
        // Starts with one page, preloads no pages before the current one and one after it.
        return 1;
    }

    @Override
    protected int getPreloadBefore() {
        return 0;
    }

    @Override
    protected int getPreloadAfter() {
        return 1;
    }

    /**
     * The page index is the count of periods from the unadjusted reference calendar, fetched with
     * a null inverter, to the date. The period length comes from `YearlyCard.countPeriods` with
     * the application.
     */
    @Override
    protected int getPageIndexFor(final GregorianCalendar date) {
        return YearlyCard.countPeriods(app, getEntityCalendar(null, new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return reference;
            }
        }), date);
    }

    /**
     * Always constructs a new empty page; nothing is looked up.
     */
    protected YearlyPage hasPageLoaded(int pageNumber) {
        return new YearlyPage(pageNumber);
    }

    /**
     * The start comes from `getShiftedPeriodStart` and the end from `getPeriodStart`, both at the
     * page index and both resolved against the page's own data. These bounds set the graph range
     * and filter the entries alike.
     */
    protected void fillPage(final Context context, final YearlyPage page) {
        Date start = resolveCalendar(context, page.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return YearlyCard.getShiftedPeriodStart(app, reference, page.getIndex());
            }
        }, true).getTime();
        Date end = resolveCalendar(context, page.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(GregorianCalendar reference) {
                return YearlyCard.getPeriodStart(app, reference, page.getIndex());
            }
        }, true).getTime();

        page.setGraphRange(start, end);

        // Keep only outputs strictly inside the page's date range
        for (Map.Entry<Date, OutputEntity> output : page.getData().getOutputEntries()) {
            // Both bounds are exclusive, so an output timestamped exactly at the period start or
            // end is left out.
            if (output.getKey().after(start) && output.getKey().before(end)) {
                page.entries.put(output.getKey(), output.getValue());
            }
        }
    }

    @Override
    protected void bindPage(View view, PageFragment page, boolean refresh, boolean animate) {
        List<EntityCard> newCards = new ArrayList<>();
        List<EntityCard> removeRawCards = new ArrayList<>();

        // A `YearlyCard` is added only when the page has none and this is not a refresh, so the
        // card is never duplicated.
        if (page.getCardsOfType(YearlyCard.class).isEmpty() && !refresh) {
            String host = null;

            // A system name is passed only when a single inverter is selected while several exist,
            // letting the card name its system; otherwise `host` is null.
            if (getSelectedInverters().size() == 1 && hasMultipleInverters(view.getContext())) {
                host = getSelectedInverters().get(0).getSystemName();
            }

            newCards.add(new YearlyCard(view.getContext(), page, host));
        }

        SharedPreferences reader = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        // With the raw-data preference off (the default), existing raw cards are collected for
        // removal. This also catches the setting being turned off after a card was shown.
        if (reader.getBoolean("os.raw_data_card", false)) {
            if (page.getCardsOfType(RawOutputsCard.class).isEmpty() && !refresh) {
                newCards.add(new RawOutputsCard(view.getContext(), page));
            }
        }
        else {
            removeRawCards.addAll(page.getCardsOfType(RawOutputsCard.class));
        }

        // The page and the adapter receive the same new and removed cards so the displayed list
        // matches the page's list.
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

        // Loops over all cards against all inverter entries. Keys must be `InverterEntity` and
        // values `YearlyPage`, or the casts fail.
        for (EntityCard card : page.getCards()) {
            for (Map.Entry entry : (Set<Map.Entry>) pageData.entrySet()) {
                if (card instanceof YearlyCard) {
                    ((YearlyCard) card).updateOutput((InverterEntity) entry.getKey(), ((YearlyPage) entry.getValue()).entries);
                }

                if (card instanceof RawOutputsCard) {
                    ((RawOutputsCard) card).updateOutput((InverterEntity) entry.getKey(), ((YearlyPage) entry.getValue()).entries);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.date_nav_menu, menu);
    }

    protected static class YearlyPage extends PageState {

        /**
         * A date-ordered map behind a synchronized decorator; `fillPage` writes it and the cards
         * read it.
         */
        private NavigableMap<Date, OutputEntity> entries = SynchronizedNavigableMap.decorate(new TreeMap<Date, OutputEntity>());

        public YearlyPage(int page) {
            super(page);
        }

        /**
         * Reports stale exactly when the map has no keys, read under its synchronization.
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
