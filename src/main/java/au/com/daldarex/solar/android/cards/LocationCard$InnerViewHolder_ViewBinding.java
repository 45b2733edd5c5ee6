/*
 * Fills the seven view fields of a LocationCard.InnerViewHolder from the card's view and clears
 * them on unbind. The header views, the map container, the map and the details list are all looked
 * up as required views. The card layout must therefore contain every one of these ids, each with a
 * matching view type.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.Unbinder;

import com.google.android.gms.maps.MapView;

public class LocationCard$InnerViewHolder_ViewBinding implements Unbinder {
  private LocationCard.InnerViewHolder target;

  public LocationCard$InnerViewHolder_ViewBinding(LocationCard.InnerViewHolder target,
      View source) {
    this.target = target;

    // Only mainView is fetched without a type check, because its field is a plain View; the other
    // views are cast to the class given.
    target.mainView = butterknife.internal.Utils.findRequiredView(source, R.id.card_main_view, "field 'mainView'");
    target.mLinearLayoutContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.card_main_inner_topcolored_layout, "field 'mLinearLayoutContainer'", LinearLayout.class);
    target.mTitleView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.card_main_inner_topcolored_title, "field 'mTitleView'", TextView.class);
    target.mSubTitleView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.card_main_inner_topcolored_subtitle, "field 'mSubTitleView'", TextView.class);
    target.layout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.relative_container, "field 'layout'", RelativeLayout.class);
    target.mapView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.mapview, "field 'mapView'", MapView.class);
    target.list = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.location_card_main_inner_list, "field 'list'", ArrayListLayout.class);
  }

  @Override
  public void unbind() {
    LocationCard.InnerViewHolder target = this.target;
    // Clearing happens once: after the first unbind the target reference is null, and any further
    // call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainView = null;
    target.mLinearLayoutContainer = null;
    target.mTitleView = null;
    target.mSubTitleView = null;
    target.layout = null;
    target.mapView = null;
    target.list = null;
  }
}
