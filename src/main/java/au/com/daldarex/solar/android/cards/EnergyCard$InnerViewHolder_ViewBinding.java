/*
 * Binds the single grid view of an EnergyCard inner holder to its view by id and type, failing if
 * the layout lacks it. unbind nulls the field and the stored target reference, so a second call
 * throws.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.GridView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class EnergyCard$InnerViewHolder_ViewBinding implements Unbinder {
  private EnergyCard.InnerViewHolder target;

  public EnergyCard$InnerViewHolder_ViewBinding(EnergyCard.InnerViewHolder target,
      View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", GridView.class);
  }

  @Override
  public void unbind() {
    EnergyCard.InnerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
  }
}
