/*
 * Attaches the title text and the grid of a StringCard inner holder to views in the card's inner
 * layout. unbind nulls both after clearing target, so only one unbind succeeds.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class StringCard$InnerViewHolder_ViewBinding implements Unbinder {
    private StringCard.InnerViewHolder target;

    public StringCard$InnerViewHolder_ViewBinding(StringCard.InnerViewHolder target, View source) {
        this.target = target;

        target.headerView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.string_title, "field 'headerView'", TextView.class);
        // The grid later receives the string power adapter; both ids must be present in the source
        // view.
        target.gridView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
    }

    @Override
    public void unbind() {
        StringCard.InnerViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.headerView = null;
        target.gridView = null;
    }
}
