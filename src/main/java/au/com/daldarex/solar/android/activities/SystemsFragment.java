/*
 * Lists the stored inverter systems and lets the user drag to reorder them, swipe to remove them
 * with undo, or add a new one from the menu. onCreateView inflates a data-bound layout, binds the
 * list with ButterKnife, and wires an ItemTouchHelper whose callbacks pass moves and swipes to the
 * adapter and save the order when a gesture ends. onResume reloads every system from the database,
 * ordered by its "order" column, and records an analytics screen view.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Fragment;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.android.ActivityHost;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.a.a.SystemsBinding;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.entities.InverterEntity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

public class SystemsFragment extends Fragment {

    /**
     * Kept so onDestroyView can clear the view binding.
     */
    private Unbinder unbinder;
    private SystemsAdapter adapter;
    /**
     * Set by ButterKnife through SystemsFragment_ViewBinding and cleared on unbind.
     */
    @BindView(android.R.id.list) RecyclerView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SystemsBinding component = DataBindingUtil.inflate(inflater, R.layout.systems, container, false);
        // The binding must come before the adapter and touch helper below, because they use
        // listView.
        unbinder = ButterKnife.bind(this, component.getRoot());

        adapter = new SystemsAdapter((ActivityHost)getActivity(), component);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Drag and swipe behaviour for the rows. Every callback assumes the view holders are
        // SystemsAdapter.InverterViewHolder.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-pressing a row starts a drag, in addition to drags started by the adapter
                // through startDrag.
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Rows can be dragged up or down and swiped out in either horizontal direction.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Moves the entity between adapter positions on each step of a drag. Returning
                // true tells the helper the move was applied.
                adapter.moveEntity(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The adapter is given the layout manager and the row view along with the
                // position, so it can remove the row and offer an undo.
                adapter.removeWithUndo(listView.getLayoutManager(), viewHolder.itemView, viewHolder.getAdapterPosition());
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                // Fade the item out as it is swiped away
                View itemView = viewHolder.itemView;
                if ( actionState == ItemTouchHelper.ACTION_STATE_SWIPE ) {
                    // Opacity falls with swipe distance. On a 400-pixel-wide row, dX of -100 gives
                    // alpha 0.75, and a full-width swipe gives 0.
                    final float alpha = 1 - Math.abs( dX ) / itemView.getWidth();
                    itemView.setAlpha( alpha );
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // When the state goes back to idle, the helper passes a null holder. Casting null
                // is harmless here, and neither branch runs.
                SystemsAdapter.InverterViewHolder holder = ((SystemsAdapter.InverterViewHolder)viewHolder);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                    holder.onItemSelected();
                else if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    holder.onItemDropped();

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Called once a drag or swipe finishes. It restores the row's look and then saves
                // the current order, including after a swipe.
                super.clearView(recyclerView, viewHolder);

                ((SystemsAdapter.InverterViewHolder)viewHolder).onItemCleared();
                adapter.saveOrder();
            }
        });
        touchHelper.attachToRecyclerView(listView);

        // Lets the adapter start a drag on a row without a long press, by forwarding to the touch
        // helper.
        adapter.setDragStartListener(new SystemsAdapter.DragStartListener() {
            @Override
            public void startDrag(RecyclerView.ViewHolder viewHolder) {
                touchHelper.startDrag(viewHolder);
            }
        });

        listView.setAdapter(adapter);

        return component.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pads the list for the window insets. Turning off clip-to-padding lets rows scroll under
        // that padding. requestApplyInsets exists only from Lollipop onward, hence the version
        // check.
        UiUtils.applyWindowInsetPadding((ActivityHost)getActivity(), listView);

        listView.setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.requestApplyInsets();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears listView. Calling unbind a second time would throw IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        DatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
            Dao<InverterEntity, Integer> systemDao = helper.getInverterEntityDao();

            // The list is cleared before it is refilled, so returning to this fragment does not
            // show each system twice.
            adapter.clearEntities();
            // Sorts ascending on the "order" column, so the list appears in the stored order.
            adapter.addEntities(systemDao.queryBuilder().orderBy("order", true).query());
        } catch (Exception e) {
            throw new UtilsjException(e);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }

        String screenName = "OSPreferencesActivity:SystemsFragment";
        Analytics.trackScreen(screenName);
        Log.d("Tracker", screenName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.systems_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_add_system:
                // Opens SystemActivity to add a system. When the user comes back, onResume reloads
                // the list, so a new system shows up.
                startActivity(new Intent(getActivity(), SystemActivity.class));
                return true;

            default:
                return false;
        }
    }
}
