/*
 * Base card that owns an InverterAggregator and redraws whenever data is added to it. Each update
 * method registers inverter, status, output or event data in the model and then refreshes. A
 * refresh calls the subclass's refreshData only once a holder has been set, passing whether every
 * inverter in the model is active. Data that arrives before the holder exists is kept in the model
 * and drawn when setHolder runs. The card type is taken from the inner layout through IdIndexer.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.InverterHistory;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.IdIndexer;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NavigableMap;

public abstract class EntityCard<V extends EntityCard.Holder> extends it.gmariotti.cardslib.library.internal.Card {

    protected interface Holder {
    }

    private V holder;
    /**
     * Each card has its own model; reset clears it.
     */
    private final InverterAggregator model = new InverterAggregator();

    public EntityCard(Context context, int innerLayout) {
        super(context, innerLayout);
        // Cards with the same inner layout get the same type.
        setType(IdIndexer.indexFor(innerLayout));
    }

    public void reset() {
        model.clear();
    }

    public final void updateData(InverterEntity inverter, InverterHistory history, boolean active) {
        model.register(inverter, history, active);
        refresh();
    }

    public void updateStatus(InverterEntity inverter, NavigableMap<Date, StatusEntity> history) {
        model.addStatuses(inverter, history);
        refresh();
    }

    public void updateOutput(InverterEntity inverter, NavigableMap<Date, OutputEntity> history) {
        model.addOutputs(inverter, history);
        refresh();
    }

    public void updateEvents(InverterEntity inverter, NavigableMap<Integer, EventEntity> events) {
        model.addEvents(inverter, events);
        refresh();
    }

    protected abstract void refreshData(boolean active);

    /**
     * Passed to refreshData as its active flag.
     */
    private boolean hasData() {
        return model.allActive();
    }

    protected InverterAggregator getModel() {
        return model;
    }

    protected InverterEntity getInverter() {
        return model.getFirstInverter();
    }

    protected GregorianCalendar getRangeCalendar(AbstractFragment.DateAdjuster dateAdjuster) {
        // Resolves a calendar from the first inverter and first history, then lets dateAdjuster
        // shift it.
        return AbstractFragment.resolveCalendarFor(getContext(), getInverter(), getModel().getFirstHistory(), dateAdjuster, false);
    }

    protected void setHolder(V holder) {
        // Refreshing here draws any data that arrived before the views were bound.
        this.holder = holder;
        refresh();
    }

    protected V getHolder() {
        return holder;
    }

    /**
     * Does nothing until a holder is set. onRefreshDone runs even if refreshData throws.
     */
    private void refresh() {
        if (holder != null) {
            try {
                refreshData(hasData());
            } finally {
                onRefreshDone();
            }
        }
    }

    /**
     * The card library binds the inner layout through setupInnerViewElements; cards bind their
     * views in bindView.
     */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // Subclasses that override setupInnerViewElements bypass bindView.
        bindView(parent, view);
    }

    public void bindView(ViewGroup parent, View view) {
    }

    /**
     * Hook that runs after each refresh attempt, with an empty default.
     */
    protected void onRefreshDone() {
    }

    /**
     * No-ops by default; ChartCard overrides both.
     */
    public void dismiss() { }
    public void detach() { }
}
