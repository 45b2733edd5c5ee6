/*
 * Connects the status list view of a RawStatusesCard inner holder to the inner content layout and
 * drops it once on unbind. A second unbind throws because target is already null.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.Unbinder;

public class RawStatusesCard$InnerViewHolder_ViewBinding implements Unbinder {
    private RawStatusesCard.InnerViewHolder target;

    public RawStatusesCard$InnerViewHolder_ViewBinding(RawStatusesCard.InnerViewHolder target, View source) {
        this.target = target;

        // The status_card_main_inner_list id must exist in the source view.
        target.listView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.status_card_main_inner_list, "field 'listView'", ArrayListLayout.class);
    }

    @Override
    public void unbind() {
        RawStatusesCard.InnerViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listView = null;
    }
}
