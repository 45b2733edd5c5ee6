/*
 * Binds the label and value text views of an EnergyCard grid cell holder to their views in a given
 * root, and nulls both fields on unbind. Both views are required, so a cell layout lacking either
 * id fails when binding. The target reference is cleared first, so a second unbind throws.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EnergyCard$DataViewHolder_ViewBinding implements Unbinder {
  private EnergyCard.DataViewHolder target;

  public EnergyCard$DataViewHolder_ViewBinding(EnergyCard.DataViewHolder target,
      View source) {
    this.target = target;

    target.labelView = Utils.findRequiredViewAsType(source, R.id.spotLabel, "field 'labelView'", TextView.class);
    target.valueView = Utils.findRequiredViewAsType(source, R.id.spotValue, "field 'valueView'", TextView.class);
  }

  @Override
  public void unbind() {
    EnergyCard.DataViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelView = null;
    target.valueView = null;
  }
}
