/*
 * Binds the label and value text views of a StringCard grid cell holder from the cell layout and
 * clears them once on unbind. The label comes from spotLabel and the value from spotValue.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class StringCard$GridViewHolder_ViewBinding implements Unbinder {
    private StringCard.GridViewHolder target;

    public StringCard$GridViewHolder_ViewBinding(StringCard.GridViewHolder target, View source) {
        this.target = target;

        target.labelView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotLabel, "field 'labelView'", TextView.class);
        target.valueView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotValue, "field 'valueView'", TextView.class);
    }

    @Override
    public void unbind() {
        StringCard.GridViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Setting target to null first makes a second unbind fail with an exception.
        this.target = null;

        target.labelView = null;
        target.valueView = null;
    }
}
