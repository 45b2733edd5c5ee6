/*
 * Binds the four text fields of a RawStatusesCard data row holder to views found in the row
 * layout, and releases them on unbind.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class RawStatusesCard$DataViewHolder_ViewBinding implements Unbinder {
    private RawStatusesCard.DataViewHolder target;

    public RawStatusesCard$DataViewHolder_ViewBinding(RawStatusesCard.DataViewHolder target, View source) {
        this.target = target;

        // Each lookup is by id in the given source view, so the row layout must contain textView1
        // through textView4 or construction fails.
        target.textView1 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView1, "field 'textView1'", TextView.class);
        target.textView2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView2, "field 'textView2'", TextView.class);
        target.textView3 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView3, "field 'textView3'", TextView.class);
        target.textView4 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView4, "field 'textView4'", TextView.class);
    }

    @Override
    public void unbind() {
        RawStatusesCard.DataViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before the fields means a repeated unbind throws instead of running
        // twice.
        this.target = null;

        target.textView1 = null;
        target.textView2 = null;
        target.textView3 = null;
        target.textView4 = null;
    }
}
