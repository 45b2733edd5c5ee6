/*
 * Fills the two text views of a TemperatureCard inner holder from the card layout and clears them
 * once on unbind.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class TemperatureCard$InnerViewHolder_ViewBinding implements Unbinder {
    private TemperatureCard.InnerViewHolder target;

    public TemperatureCard$InnerViewHolder_ViewBinding(TemperatureCard.InnerViewHolder target, View source) {
        this.target = target;

        // labelView is bound to the textView1 id, so the unit label sits in that view while
        // textView2 holds the number.
        target.labelView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView1, "field 'labelView'", TextView.class);
        target.textView2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView2, "field 'textView2'", TextView.class);
    }

    @Override
    public void unbind() {
        TemperatureCard.InnerViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.labelView = null;
        target.textView2 = null;
    }
}
