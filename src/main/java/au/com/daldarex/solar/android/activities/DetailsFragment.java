/*
 * Shows a single page of details for the selected inverters, made up of detail, CSV export and
 * location cards. The listener asks for the software version and type label from local, inverter
 * or PVOutput sources. bindPage reloads each selected inverter from the ORMLite database before
 * building its cards. The lifecycle callbacks pass attach, detach, resume and pause on to
 * CSVExportCard's static state and to any running PVOutputBatchUploadTask. DetailsPageFragment
 * picks one or two columns and routes activity results to the export card.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.PVOutputBatchUploadTask;
import au.com.daldarex.solar.android.cards.EntityCard;
import au.com.daldarex.solar.android.cards.CSVExportCard;
import au.com.daldarex.solar.android.cards.DetailCard;
import au.com.daldarex.solar.android.cards.LocationCard;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.InverterData;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.workplacesystems.utilsj.UtilsjException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

public class DetailsFragment extends AbstractFragment<AbstractFragment.PageState> {

    /**
     * Listener that tells the connection which inverters, data types and sources the details page
     * needs.
     */
    private final InverterConnection.DataListener connection = new InverterConnection.DataListener() {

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
            return Arrays.asList(
                    InverterData.DataFlag.SoftwareVersion,
                    InverterData.DataFlag.TypeLabel
            );
        }

        @Override
        public Collection<ActionSource> getSources() {
            return Arrays.asList(
                    ActionSource.Local,
                    ActionSource.Inverter,
                    ActionSource.PVOutput
            );
        }

        @Override
        public void execute() {

        }
    };

    @Override
    protected PageState createState(int calendar) {
        // Each index gets a fresh DetailsPage. loadState at 317 assumes this type through its
        // cast.
        return hasPageLoaded(calendar);
    }

    @Override
    protected void loadState(Context context, PageState state) {
        loadPage(context, (DetailsPage)state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializes the Maps library with the host activity, then runs a MapView's onCreate with
        // no saved state.
        MapsInitializer.initialize(getActivity());
        MapView mapView = new MapView(getActivity());
        mapView.onCreate(null);
    }

    @Override
    public String getScreenName() {
        return "DetailsFragment";
    }

    @Override
    protected PageFragment createPageFragment() {
        // Supplies the page fragment subclass below, so its column setup and activity-result
        // handling are used.
        return new DetailsPageFragment();
    }

    @Override
    protected void setScrollFlags(View layoutView) {
        // With SCROLL plus ENTER_ALWAYS, the app bar scrolls off with the content and comes back
        // as soon as the user scrolls the other way. The cast requires the view to be a direct
        // child of an AppBarLayout.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) layoutView.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    }

    @Override
    protected InverterConnection.DataListener getConnection() {
        return connection;
    }

    protected DetailsPage hasPageLoaded(int calendar) {
        return new DetailsPage(calendar);
    }

    /**
     * Does nothing, because the cards read inverter data from the database in bindPage instead.
     */
    protected void loadPage(Context context, DetailsPage page) {}

    @Override
    protected int getPageIndexFor(GregorianCalendar calendar) {
        // Every date maps to page 0, which together with an initial and maximum page count of 1
        // keeps the fragment to a single page.
        return 0;
    }

    @Override
    protected int getInitialPageCount() {
        return 1;
    }

    @Override
    protected int getMaxPageCount() {
        return 1;
    }

    @Override
    protected void bindPage(View layoutView, PageFragment page, boolean archive, boolean dualColumn) {
        ArrayList<EntityCard> moveCards = new ArrayList<>();
        ArrayList<EntityCard> removeCards = new ArrayList<>();

        // The helper is taken from OpenHelperManager and released in finally only if it was
        // obtained, so each getHelper is paired with one releaseHelper.
        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(layoutView.getContext(), DatabaseHelper.class);
            Dao<InverterEntity, Integer> inverterDao = helper.getInverterEntityDao();

            for(InverterEntity inverter : getSelectedInverters()) {
                // Reloads the inverter's fields from the database so the cards show the values
                // currently stored.
                inverterDao.refresh(inverter);

                // The isEmpty checks look at the page's cards, and moveCards is only added to the
                // page after the loop. So when the page has none, each card type is added once for
                // every selected inverter; for example, 3 inverters give 3 detail cards.
                if (page.getCardsOfType(DetailCard.class).isEmpty() && !archive) {
                    moveCards.add(new DetailCard(layoutView.getContext(), page, inverter));
                }

                if (page.getCardsOfType(CSVExportCard.class).isEmpty() && !archive) {
                    moveCards.add(new CSVExportCard(layoutView.getContext(), page, inverter));
                }

                if (page.getCardsOfType(LocationCard.class).isEmpty() && !archive) {
                    // The last argument tells the location card whether more than one inverter is
                    // selected.
                    moveCards.add(new LocationCard(layoutView.getContext(), page, inverter, getSelectedInverters().size() > 1));
                }
            }
        } catch (Exception e) {
            // Any failure, database errors included, is rethrown as an unchecked UtilsjException
            // after the helper is released.
            throw new UtilsjException(e);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }

        page.addCards(moveCards);
        page.removeCards(removeCards);

        it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter adapter = initCardAdapter(layoutView, dualColumn);
        adapter.addAll(moveCards);
        for (EntityCard rawCard : removeCards) {
            adapter.remove(rawCard);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((AppActivity)activity).setupToolbar(null, null, null, null, null);

        // If a PVOutput batch upload is running, its progress UI is attached to the newly attached
        // activity.
        ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
        if (task != null && task instanceof PVOutputBatchUploadTask) {
            task.attachContext(activity);
        }

        // CSVExportCard keeps the activity in static state, so it is set here on every attach.
        CSVExportCard.attachActivity(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
        if (task != null && task instanceof PVOutputBatchUploadTask) {
            // Dismisses the running upload's dialog while the fragment leaves its activity.
            task.dismissDialog();
        }

        CSVExportCard.hasData();
    }

    @Override
    public void onResume() {
        super.onResume();

        CSVExportCard.refresh();
    }

    @Override
    public void onPause() {
        // The export state is reset before the base onPause runs.
        CSVExportCard.resetExportState();

        super.onPause();
    }

    protected static class DetailsPage extends PageState {

        public DetailsPage(int index) {
            super(index);
        }

        @Override
        protected boolean isStale() {
            // Always reports stale, so the page never counts as already loaded.
            return true;
        }
    }

    public static class DetailsPageFragment extends PageFragment {
        @Override
        public void bindViews(View layoutView) {
            super.bindViews(layoutView);

            // The "os.live_dual_column" preference defaults to true on large screens. Two columns
            // are used only in landscape with that setting on; a large tablet in portrait still
            // gets one.
            boolean dualColumn = PreferenceManager.getDefaultSharedPreferences(layoutView.getContext())
                    .getBoolean("os.live_dual_column", UiUtils.isLargeScreen(layoutView.getContext()));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && dualColumn) {
                ((StaggeredGridLayoutManager)getListView().getLayoutManager()).setSpanCount(2);
            } else {
                ((StaggeredGridLayoutManager)getListView().getLayoutManager()).setSpanCount(1);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The result is offered first to the first CSV export card. It goes to the base class
            // only when there is no such card or the card returns false.
            List<? extends EntityCard> csvExportCardList = getCardsOfType(CSVExportCard.class);
            if (csvExportCardList.isEmpty() || !((CSVExportCard)csvExportCardList.get(0)).handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
