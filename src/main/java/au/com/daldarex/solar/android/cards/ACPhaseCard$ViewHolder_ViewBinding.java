/*
 * Binds the label and value text views of an AC phase grid row holder to the views in an inflated
 * item layout, and clears them again on unbind.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class ACPhaseCard$ViewHolder_ViewBinding implements Unbinder {
  private ACPhaseCard.ViewHolder target;

  public ACPhaseCard$ViewHolder_ViewBinding(ACPhaseCard.ViewHolder target, View source) {
    this.target = target;

    target.labelView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotLabel, "field 'labelView'", TextView.class);
    target.valueView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.spotValue, "field 'valueView'", TextView.class);
  }

  @Override
  public void unbind() {
    ACPhaseCard.ViewHolder target = this.target;
    // The target is nulled before the fields, so a second unbind call fails here instead of
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelView = null;
    target.valueView = null;
  }
}
