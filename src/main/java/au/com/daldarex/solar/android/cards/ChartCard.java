/*
 * Base class for chart cards that keeps the graph sized to the host page fragment's view and
 * forwards sharing and dismissal to other objects. setHolder sizes the graph right away, then adds
 * a global layout listener that repeats the sizing on every layout pass. lastHeight and lastWidth
 * make a repeat with an unchanged size do nothing. Only one listener is kept at a time: any
 * earlier one is removed before the new one is added, and detach removes it. The host must be both
 * a DateRangeHandler and a PageFragment, because the code casts it to both.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

import au.com.daldarex.android.ActivityHost;
import au.com.daldarex.android.BaseActivity;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.activities.PageFragment;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.graph.TooltipGraph;

import com.androidplot.util.PixelUtils;

import java.util.Date;

public abstract class ChartCard<G extends TooltipGraph>
        extends EntityCard<CardViewHolder<G>> {

    /**
     * Multiplies the available height; the default of 1 uses all of it.
     */
    private float heightScale = 1;
    /**
     * Last size pushed to the graph; -1 means no size has been applied yet.
     */
    private int lastHeight = -1, lastWidth = -1;
    private float heightOffset;
    private int widthOffset;
    private final DateRangeHandler host;

    /**
     * Kept so the listener can be removed before it is replaced and in detach.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

    public ChartCard(Context context, int innerLayout, DateRangeHandler host) {
        super(context, innerLayout);
        this.host = host;
    }

    /**
     * Returns the holder's graph, or null before any holder is set.
     */
    public G hasData() {
        CardViewHolder<G> holder = (CardViewHolder<G>) getHolder();
        return holder == null ? null : holder.content;
    }

    /**
     * The chart cards' names for the graph, the model, the host fragment and the inverter.
     */
    protected G getGraph() {
        return hasData();
    }

    protected InverterAggregator getAggregator() {
        return getModel();
    }

    protected Fragment getHandler() {
        return getFragment();
    }

    protected InverterEntity getSettings() {
        return getInverter();
    }

    protected Fragment getFragment() {
        // Throws ClassCastException if the host is not a Fragment.
        return (Fragment)host;
    }

    @Override
    protected void setHolder(final CardViewHolder<G> holder) {
        heightOffset = PixelUtils.dpToPix(30);
        widthOffset = (int) PixelUtils.dpToPix((float) 28);
        // Requires the fragment's activity to be a BaseActivity.
        final int topInset = UiUtils.getTopInset((BaseActivity) (ActivityHost) getFragment().getActivity());

        final PageFragment parent = (PageFragment) getFragment();
        final View v = parent.getView();
        // Clearing the cache makes the new holder's graph get sized even if the view size has not
        // changed.
        lastHeight = -1;
        lastWidth = -1;
        resizeChart(v, holder, topInset, parent.getParentIndex());

        final ViewTreeObserver vto = v.getViewTreeObserver();
        // Without this removal, the old listener would keep resizing the graph of the previous
        // holder.
        if (layoutListener != null) {
            vto.removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChart(v, holder, topInset, parent.getParentIndex());
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);

        // The parent stores the holder and refreshes, so the data is drawn after the graph has
        // been sized.
        super.setHolder(holder);
    }

    private void resizeChart(View v, CardViewHolder<G> holder, int topInset, int parentIndex) {

        // Example: view height 1000 px, heightOffset 60 px, topInset 50, parentIndex 0 and scale 1
        // give (1000-60-50-0)*1 = 890 px.
        int h = (int)((v.getHeight() - heightOffset - topInset - parentIndex) * heightScale);
        int w = v.getWidth() - widthOffset;
        // Layout passes that leave the size unchanged skip setHeight and onSizeChanged.
        if(lastHeight != h || lastWidth != w) {
            holder.content.setHeight(h);
            lastHeight = h;
            holder.content.onSizeChanged(w);
            lastWidth = w;
        }
    }

    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    final protected void sendShare(Date startDate, Date endDate, String period, String inverter, String shareText) {
        host.onRangeSelected(startDate, endDate, period, inverter, shareText);
    }

    @Override
    public void dismiss() {
        G holder = hasData();
        if(holder != null) {
            holder.onDismiss();
        }
    }

    @Override
    public void detach() {
        // Keeps the fragment's view tree from holding on to this card after it is detached.
        if (layoutListener != null) {
            View v = ((PageFragment)getFragment()).getView();
            final ViewTreeObserver vto = v.getViewTreeObserver();
            vto.removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
    }
}
