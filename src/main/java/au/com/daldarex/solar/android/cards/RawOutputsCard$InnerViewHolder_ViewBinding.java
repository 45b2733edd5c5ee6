/*
 * Attaches and detaches the one list view of a RawOutputsCard inner holder. The constructor looks
 * that view up by id inside the source layout and stores it on the holder, and unbind later drops
 * that reference.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.Unbinder;

public class RawOutputsCard$InnerViewHolder_ViewBinding implements Unbinder {
    private RawOutputsCard.InnerViewHolder target;

    public RawOutputsCard$InnerViewHolder_ViewBinding(RawOutputsCard.InnerViewHolder target, View source) {
        this.target = target;

        target.headerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.output_card_main_inner_list, "field 'headerView'", ArrayListLayout.class);
    }

    @Override
    public void unbind() {
        RawOutputsCard.InnerViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes any second unbind call throw.
        this.target = null;

        target.headerView = null;
    }
}
