/*
 * The host keeps setCurrentFragment in step with the visible page. canChildScrollUp then consults
 * that page's RecyclerView, and uses the framework's own check when no page or list is set.
 */
package au.com.daldarex.android.util;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout around a pager of lists: the pull starts only when the list of the page on
 * screen is scrolled to its top, not its direct child.
 */
public class CircleSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * A page that shows its content in a RecyclerView.
     */
    public interface RecyclerViewProvider {
        RecyclerView getRecyclerView();
    }

    private RecyclerViewProvider currentFragment;

    public CircleSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CircleSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the page on screen.
     */
    public void setCurrentFragment(RecyclerViewProvider currentFragment) {
        this.currentFragment = currentFragment;
    }

    @Override
    public boolean canChildScrollUp() {
        // A page may return no list; that case and the no-page case both fall back to super.
        RecyclerView list = currentFragment != null ? currentFragment.getRecyclerView() : null;
        if (list != null) {
            // Direction -1 asks whether the list can scroll up. True means it is not at its top,
            // which keeps the pull from starting.
            return list.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
