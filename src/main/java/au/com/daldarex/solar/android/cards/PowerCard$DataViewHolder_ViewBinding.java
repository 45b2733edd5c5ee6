/*
 * Links the label and value text views of one power grid cell to a PowerCard.DataViewHolder and
 * releases them on unbind.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class PowerCard$DataViewHolder_ViewBinding implements Unbinder {
  private PowerCard.DataViewHolder target;

  public PowerCard$DataViewHolder_ViewBinding(PowerCard.DataViewHolder target, View source) {
    this.target = target;

    target.labelView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotLabel, "field 'labelView'", TextView.class);
    target.valueView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotValue, "field 'valueView'", TextView.class);
  }

  @Override
  public void unbind() {
    PowerCard.DataViewHolder target = this.target;
    // The target is nulled before its fields, so any later unbind call reaches this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelView = null;
    target.valueView = null;
  }
}
