/*
 * Shows one page of a pager inside a parent AbstractFragment: a card list for the parent's
 * selected inverters. The parent does the binding and data loading through bindPage and applyData;
 * this page keeps the selection snapshot, the card list, the current date range and an optional
 * debug card. refreshReceiver is registered from onCreate to onDestroy and rebinds on license or
 * padding broadcasts. redrawReceiver is registered in onResume and removed in onPause. On a page
 * other than 0 it also removes itself after its first successful redraw. The date range is passed
 * on to the activity only while the page is visible.
 */
package au.com.daldarex.solar.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.android.BaseActivity;
import au.com.daldarex.android.BaseFragment;
import au.com.daldarex.android.util.CircleSwipeRefreshLayout;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.cards.DebugCard;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.CardSlideAnimationAdapter;

import butterknife.BindView;

import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * View pager page fragment.
 * Contains the card list of one page.
 */
public class PageFragment extends BaseFragment implements CircleSwipeRefreshLayout.RecyclerViewProvider, DateRangeHandler {
    /**
     * Separates lines in the debug card text.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Read from the "page" argument. getDays also returns it, and page 0 is special-cased for
     * swipe refresh and redraw listening.
     */
    private int pageIndex;
    /**
     * Mirrors setUserVisibleHint and gates whether range changes are forwarded to the activity.
     */
    private boolean visible;
    private View rootView;
    private DebugCard debugCard;

    /**
     * The parent's selection as of the last onCreateView; comparing it with the current selection
     * decides whether the graphs are redrawn.
     */
    private final List<InverterEntity> inverters = new ArrayList<>();
    /**
     * Cards handed over through addCards. They are detached when the view is destroyed but kept in
     * the list, so an unchanged selection can reuse them.
     */
    private final List<EntityCard> cards = new ArrayList<>();
    /**
     * True while debugCard is in the adapter, so the card is never added or removed twice.
     */
    private boolean debugCardShown = false;
    /**
     * The last range received, replayed to the activity each time the page becomes visible; all
     * five stay null until onRangeSelected runs.
     */
    private Date startDate;
    private Date endDate;
    private String periodStart;
    private String periodEnd;
    private String periodLabel;

    @BindView(R.id.listview)
    CardRecyclerView listView;


    // BroadcastReceiver to redraw the graphs.
    private BroadcastReceiver redrawReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Data is rebound only once the parent reports this page as loaded OK. The debug card
            // is refreshed in either case.
            if (intent.getAction().equals("fragment_redraw_graphs")) {
                AbstractFragment parent = (AbstractFragment) getParentFragment();
                if (parent.hasPageState(pageIndex, AbstractFragment.LoadState.OK)) {

                    // Reload graph data
                    parent.bindPage(rootView, PageFragment.this, false, true);
                    parent.applyData(rootView, PageFragment.this,
                            parent.getPageStates(pageIndex), true);
                    // if not page 0 the first time the graphs are generated unregister this
                    // receiver.
                    if (0 != pageIndex) {
                        LocalBroadcastManager
                                .getInstance(getActivity())
                                .unregisterReceiver(redrawReceiver);
                    }
                }
                updateDebugCard(pageIndex, false, true);
            }
        }
    };

    /**
     * BroadcastReceiver when the license or the fragment padding changes.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions get the same handling: reapply inset padding, then rebind with existing
            // data if a selection is known.
            if ( ( intent.getAction().equals("license_change") ||
                    intent.getAction().equals("refresh_fragment_padding") ) ) {
                BaseActivity activity = (BaseActivity) getActivity();
                if ( activity != null ) {
                    UiUtils.applyInsetPadding(activity, 0);
                    // Before onCreateView has taken a selection there is nothing to rebind.
                    if (!inverters.isEmpty()) {
                        AbstractFragment parent = (AbstractFragment) getParentFragment();
                        parent.bindPage(rootView, PageFragment.this, true, false);
                        parent.applyData(rootView, PageFragment.this,
                                parent.getPageStates(pageIndex), false);
                    }
                }
            }
        }
    };

    @Override
    public RecyclerView getRecyclerView() {
        return getListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when "page" is missing, so such a page behaves as page 0.
        pageIndex = getArguments().getInt("page");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("license_change");
        intentFilter.addAction("refresh_fragment_padding");
        // Registered here rather than in onResume, so these broadcasts are handled for the whole
        // fragment lifetime, including while paused.
        LocalBroadcastManager
                .getInstance(getActivity()).registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager
                .getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays true unless the parent's selection equals the stored snapshot.
        boolean redrawGraph = true;
        rootView = inflater.inflate(R.layout.graph_page, container, false);
        bindViews(rootView);

        AbstractFragment parent = (AbstractFragment) getParentFragment();
        parent.setHasOptionsMenu(true);
        // See if we need to redraw the graphs
        if (parent.getSelectedInverters() == null || parent.getSelectedInverters().isEmpty() ||
                inverters.isEmpty() ||
                !parent.getSelectedInverters().containsAll(inverters) ||
                !inverters.containsAll(parent.getSelectedInverters())) {
            cards.clear();

        } else {
            redrawGraph = false;
        }
        // The snapshot is always replaced, so the next onCreateView compares against this
        // selection.
        inverters.clear();
        inverters.addAll(parent.getSelectedInverters());

        if (!inverters.isEmpty()) {
            // A page that is not loaded yet is not bound here; it is bound once the redraw
            // broadcast arrives.
            if (parent.hasPageState(pageIndex, AbstractFragment.LoadState.OK)) {
                parent.bindPage(rootView, this, false, redrawGraph);
                parent.applyData(rootView, this,
                        parent.getPageStates(pageIndex), redrawGraph);
                updateDebugCard(pageIndex, false, redrawGraph);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cards are detached from the destroyed views but kept in the list for reuse.
        for (EntityCard card: cards) {
            card.detach();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UiUtils.applyWindowInsetPadding((BaseActivity) getActivity());
        UiUtils.applyAllInsets((BaseActivity) getActivity(),
                view.findViewById(R.id.empty_list_item));
        // requestApplyInsets exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.requestApplyInsets();
        }
    }

    private AppActivity getAppActivity() {
        return (AppActivity) getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        // Swipe refresh is enabled on page 0, or on any page while some page has failed to load.
        if (visible) {
            AbstractFragment parent = (AbstractFragment) getParentFragment();
            if (parent != null) {
                parent.swipeRefresh.setCurrentFragment(this);
                parent.swipeRefresh
                        .setEnabled(pageIndex == 0 ||
                                parent.anyPageHasState(AbstractFragment.LoadState.FAILED));
            }

            AppActivity appActivity = getAppActivity();
            if (appActivity != null) {
                // Replays the stored range so the activity shows this page's range when the user
                // swipes to it.
                appActivity.onRangeSelected(startDate, endDate, periodStart, periodEnd, periodLabel);
            }
        }
    }

    @Override
    public String getScreenName() {
        return ((AbstractFragment) getParentFragment()).getScreenName() + ":PageFragment";
    }

    @Override
    public String getScreenSubtitle() {
        return String.valueOf(pageIndex);
    }

    @Override
    public void onRangeSelected(Date startDate, Date endDate, String periodStart, String periodEnd, String periodLabel) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.periodLabel = periodLabel;
        // Off-screen pages only store the range, so they never override the range shown for the
        // visible page.
        if (visible) {
            getAppActivity().onRangeSelected(startDate, endDate, periodStart, periodEnd, periodLabel);
        }
    }

    @Override
    public void bindViews(View view ) {
        super.bindViews( view );
        listView.setHasFixedSize(true);
        // One vertical column.
        listView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        CardSlideAnimationAdapter mAdapter = new CardSlideAnimationAdapter( view.getContext());
        final View emptyView = view.findViewById(R.id.empty_list_item);
        // Shows the empty view while the adapter has no items
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null && emptyView != null) {
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        mAdapter.registerAdapterDataObserver(observer);
        // Called once directly so the empty view is shown before any data arrives.
        observer.onChanged();

        listView.setAdapter(mAdapter);
    }

    public CardRecyclerView getListView() {
        return listView;
    }

    /**
     * Removes the given cards from the list and detaches each of them.
     */
    void removeCards (Collection<EntityCard> remove ) {
        cards.removeAll(remove);
        for (EntityCard card: remove) {
            card.detach();
        }
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addCards(Collection<EntityCard> cards) {
        this.cards.addAll(cards);
    }

    /**
     * Returns the live list, so callers' changes affect this page.
     */
    public List<EntityCard> getCards() {
        return cards;
    }

    <T extends EntityCard> List<T> getCardsOfType(Class<T> text) {
        // Collects the cards whose runtime class is the given type or a subclass of it, in list
        // order.
        List<T> result = new ArrayList<>();
        for (EntityCard card: cards) {
            if (text.isInstance(card)) {
                result.add((T) card);
            }
        }
        return result;
    }

    /**
     * With hide true and no debug card yet, returns without creating one; otherwise the card is
     * created lazily. It is then added to or removed from the adapter according to the
     * os.debug_card preference, and its text is rebuilt from the page states.
     */
    private void updateDebugCard(int pageIndex, boolean hide, boolean replace) {
        if (debugCard == null) {
            if ( hide ) {
                return;
            }
            debugCard = new DebugCard(rootView.getContext(), this);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        AbstractFragment parent = (AbstractFragment) getParentFragment();
        // replace is passed to the parent; when no adapter comes back the add or remove step is
        // skipped, but the text is still updated.
        it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter adapter = parent.initCardAdapter(this.rootView, replace);
        if (adapter != null) {
            if (prefs.getBoolean("os.debug_card", false) && !debugCardShown) {
                adapter.add(debugCard);
                debugCardShown = true;
            }
            if (!prefs.getBoolean("os.debug_card", false) && debugCardShown) {
                adapter.remove(debugCard);
                debugCardShown = false;
            }
        }

        Map<InverterEntity, AbstractFragment.PageState> chartSet = parent.getPageStates(pageIndex);
        // The text has one block per inverter: its system name, followed by the state's debug text
        // if a state exists. For example, two inverters give "Name1", "debug1", "Name2", "debug2",
        // each on its own line.
        if (debugCard != null && !chartSet.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<InverterEntity, AbstractFragment.PageState> entry : chartSet.entrySet()) {
                text.append(entry.getKey().getSystemName()).append(lineSeparator);
                AbstractFragment.PageState pageState = entry.getValue();
                if (pageState != null) {
                    text.append(pageState.getDebugText())
                            .append(lineSeparator);
                }
            }
            debugCard.setText(text.toString());
        }
    }

    /**
     * Reports the page index as the day count.
     */
    @Override
    public int getDays() {
        return pageIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        AbstractFragment parent = (AbstractFragment) getParentFragment();
        if (!inverters.isEmpty()) {
            // Listens for redraws while this page's data is not yet OK, and always on page 0.
            if ( !parent.hasPageState(pageIndex, AbstractFragment.LoadState.OK) || 0 == pageIndex) {
                // Listen for redraws while the charts are not loaded yet, and always on page 0.
                LocalBroadcastManager
                        .getInstance(getActivity())
                        .registerReceiver(redrawReceiver,
                                new IntentFilter("fragment_redraw_graphs"));
            }
            parent.bindPage(rootView, this, true, true);
            // hide is true, so resuming never creates the debug card; it only updates one that
            // already exists.
            updateDebugCard(pageIndex, true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AbstractFragment parent = (AbstractFragment) getParentFragment();

        // The parent is told about the pause before the receiver is removed. The receiver is
        // removed without checking whether it is still registered.
        parent.onPagePaused(this);
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(redrawReceiver);
    }

    /**
     * Returns the parent's header height.
     */
    public int getParentIndex() {
        AbstractFragment parent = (AbstractFragment) getParentFragment();
        return parent.getHeaderHeight();
    }
}
