/*
 * Shows month-archive energy output as paged cards, one page per index, built from MonthlyCard and
 * an optional RawOutputsCard. The base fragment creates an empty MonthlyData per page through
 * createState, then loadState fills it. Filling resolves the page's date range through MonthlyCard
 * and copies the output entries that fall strictly inside that range into a sorted, synchronized
 * map. The connection listener asks for MonthArchiveData, with EnergyProduction optional, from the
 * inverter, PVOutput and local sources over a window spanning the loaded pages. bindPage adds or
 * removes cards, and applyData then pushes each inverter's map to them; onCreate must run first
 * because the range calculations read application.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import au.com.daldarex.solar.InverterData.DataFlag;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.MonthlyCard;
import au.com.daldarex.solar.android.cards.RawOutputsCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;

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

public class MonthlyFragment extends AbstractFragment<MonthlyFragment.MonthlyData> {
    @Override
    protected MonthlyData createState(int index) {
        // hasPageLoaded returns a new, empty MonthlyData for the index; nothing is read until
        // loadState calls fillPageData.
        return hasPageLoaded(index);
    }

    @Override
    protected void loadState(final Context context, final MonthlyData state) {
        fillPageData(context, state);
    }

    @Override
    public String getScreenName() {
        return "MonthlyFragment";
    }

    /**
     * Assigned in onCreate and read inside the DateAdjuster callbacks; volatile makes that
     * assignment visible to whichever thread runs the adjusters.
     */
    private volatile OSApplication application;

    /**
     * Tells the InverterConnection which inverters, data types and sources to fetch for this
     * screen; the date window comes from the two archive overrides below.
     */
    private final InverterConnection.DataListener connectionCallbacks = new InverterConnection.DataListener() {
        @Override
        public Collection<InverterEntity> getInverters() { return getSelectedInverters(); }
        @Override
        public Collection<DataFlag> getDataTypes() { return Arrays.asList(
                DataFlag.MonthArchiveData
        ); }
        @Override
        public Collection<DataFlag> getOptionalDataTypes() {
            return Arrays.asList(
                    DataFlag.EnergyProduction
            );
        }
        @Override
        public GregorianCalendar getScheduledTime() {
            return null;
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
        protected GregorianCalendar getMonthArchiveStart(final InverterEntity selectedInverter) {
            // The request window starts at MonthlyCard.getPreviousRangeStart for the highest
            // loaded page index, so one fetch also covers the range before that page.
            return getEntityCalendar(selectedInverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(final GregorianCalendar calendar) {
                    return MonthlyCard.getPreviousRangeStart(application, calendar,
                            getMaxLoadedPage());
                }
            });
        }
        @Override
        protected GregorianCalendar getMonthArchiveEnd(final InverterEntity selectedInverter) {
            // The window ends at the month range end of the lowest loaded page index, so together
            // with the start above a single request spans every loaded page.
            return getEntityCalendar(selectedInverter, new DateAdjuster() {
                @Override
                public GregorianCalendar adjust(final GregorianCalendar calendar) {
                    return MonthlyCard.getMonthRangeEnd(application, calendar,
                            getMinLoadedPage());
                }
            });
        }

        @Override
        public void execute() {
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (OSApplication) getActivity().getApplication();
    }

    @Override
    protected InverterConnection.DataListener getConnection() {
        return connectionCallbacks;
    }

    @Override
    protected int getInitialPageCount() {
        // One page is created at first, none is preloaded before the current page and one is
        // preloaded after it.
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

    @Override
    protected int getPageIndexFor(final GregorianCalendar calendar) {
        // The page index is MonthlyCard.countYearsBetween from the unadjusted entity calendar to
        // the given calendar.
        return MonthlyCard.countYearsBetween(
                getEntityCalendar(null, new DateAdjuster() {
                    @Override
                    public GregorianCalendar adjust(final GregorianCalendar gregorianCalendar) {
                        // Identity adjuster, so the entity calendar is used without snapping it to
                        // any range boundary.
                        return gregorianCalendar;
                    }
                }),
                calendar);
    }

    /**
     * Per-page state keyed by index; outputsByDate is a TreeMap wrapped for synchronized access,
     * so its entries stay in date order for the cards.
     */
    protected static class MonthlyData extends PageState {
        private NavigableMap<Date, OutputEntity> outputsByDate =
                SynchronizedNavigableMap.decorate(new TreeMap<Date, OutputEntity>());

        public MonthlyData(final int index) {
            super(index);
        }

        @Override
        protected boolean isStale() {
            // Reads under the map's lock through SyncUtils; a page whose map has no keys,
            // including one whose entries all fell outside its range, counts as stale.
            return SyncUtils.synchronizeRead(outputsByDate, new Callback<Boolean>() {
                @Override
                protected void evaluate() {
                    setResult(
                            !outputsByDate.keySet().iterator().hasNext()
                    );
                }
            });
        }
    }

    protected MonthlyData hasPageLoaded(final int index) {
        return new MonthlyData(index);
    }

    protected void fillPageData(final Context context, final MonthlyData monthlyData) {
        // Both range ends come from the same data, each snapped by MonthlyCard for this page's
        // index, so start and end always describe the same page.
        final Date startDate = resolveCalendar(context, monthlyData.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(final GregorianCalendar calendar) {
                return MonthlyCard.getMonthRangeStart(application, calendar,
                        monthlyData.getIndex());
            }
        }, true).getTime();
        final Date endDate = resolveCalendar(context, monthlyData.getData(), new DateAdjuster() {
            @Override
            public GregorianCalendar adjust(final GregorianCalendar calendar) {
                return MonthlyCard.getMonthRangeEnd(application, calendar,
                        monthlyData.getIndex());
            }
        }, true).getTime();
        // The graph gets the full resolved range even when few or no entries fall inside it.
        monthlyData.setGraphRange(startDate, endDate);
        for (Map.Entry<Date, OutputEntity> entry : monthlyData.getData().getOutputEntries()) {
            // Bounds are exclusive: an entry keyed exactly at startDate or endDate is skipped.
            // Entries are only put, never removed, so refilling overwrites matching dates and
            // keeps older ones.
            if (entry.getKey().after(startDate) && entry.getKey().before(endDate)) {
                monthlyData.outputsByDate.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected void bindPage(
            final View rootView,
            final PageFragment pageFragment,
            final boolean forceReset,
            final boolean animateFullRows) {
        final ArrayList<EntityCard> newCards = new ArrayList<EntityCard>();
        final ArrayList<EntityCard> removeCards = new ArrayList<EntityCard>();
        // The MonthlyCard is created only once per page and never during a forced reset.
        if (pageFragment.getCardsOfType(MonthlyCard.class).isEmpty() && !forceReset) {
            final String iconText;
            // The card shows a system name only when exactly one inverter is selected and more
            // than one exists; otherwise the icon text is null.
            if (getSelectedInverters().size() == 1 && hasMultipleInverters(rootView.getContext())) {
                iconText = getSelectedInverters().get(0).getSystemName();
            } else {
                iconText = null;
            }
            newCards.add(new MonthlyCard(rootView.getContext(), pageFragment, iconText));
        }
        // The "os.raw_data_card" preference, off by default, controls the raw card; when it is
        // off, any raw card already present is removed.
        if (PreferenceManager.getDefaultSharedPreferences(rootView.getContext())
                .getBoolean("os.raw_data_card", false)) {
            if (pageFragment.getCardsOfType(RawOutputsCard.class).isEmpty() &&
                    !forceReset) {
                newCards.add(new RawOutputsCard(rootView.getContext(), pageFragment));
            }
        } else {
            removeCards.addAll(pageFragment.getCardsOfType(RawOutputsCard.class));
        }
        // The fragment's own card list is changed first, then the same adds and removes are
        // mirrored on the adapter so both stay in step.
        pageFragment.addCards(newCards);
        pageFragment.removeCards(removeCards);
        final it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter cardAdapter = initCardAdapter(rootView, animateFullRows);
        cardAdapter.addAll(newCards);
        for (final EntityCard card : removeCards) {
            cardAdapter.remove(card);
        }
    }

    @Override
    protected void applyData(final View rootView, final PageFragment fragment, final Map<InverterEntity, MonthlyData> pages, final boolean force) {
        super.applyData(rootView, fragment, pages, force);
        // Every MonthlyCard and RawOutputsCard receives each inverter's page map; cards of other
        // types are left untouched.
        for (final EntityCard card : fragment.getCards()) {
            for (final Map.Entry<InverterEntity, MonthlyData> page : pages.entrySet()) {
                if (card instanceof MonthlyCard)
                    ((MonthlyCard) card).updateOutput(page.getKey(), page.getValue().outputsByDate);
                if (card instanceof RawOutputsCard)
                    ((RawOutputsCard) card).updateOutput(page.getKey(), page.getValue().outputsByDate);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.date_nav_menu, menu);
    }
}
