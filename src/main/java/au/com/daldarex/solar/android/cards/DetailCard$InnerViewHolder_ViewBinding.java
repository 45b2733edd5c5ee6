/*
 * Wires the view fields of a DetailCard inner holder to child views of a given root, and clears
 * them again on unbind. The constructor looks up five required views by id and expected type, so a
 * layout lacking any of them fails when binding. unbind drops its own target reference before
 * clearing the fields, so a second call throws instead of repeating.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DetailCard$InnerViewHolder_ViewBinding implements Unbinder {
  private DetailCard.InnerViewHolder target;

  public DetailCard$InnerViewHolder_ViewBinding(DetailCard.InnerViewHolder target,
      View source) {
    this.target = target;

    // Each lookup passes the field's name so that a missing or wrongly typed view reports which
    // field it was meant for.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.detail_main_inner_title, "field 'titleView'", TextView.class);
    target.subTitleView = Utils.findRequiredViewAsType(source, R.id.detail_main_inner_address, "field 'subTitleView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.detail_card_main_inner_list, "field 'listView'", ArrayListLayout.class);
    target.joinTeamBtn = Utils.findRequiredViewAsType(source, R.id.join_team_button, "field 'joinTeamBtn'", Button.class);
    target.batchUploadBtn = Utils.findRequiredViewAsType(source, R.id.batch_upload_button, "field 'batchUploadBtn'", Button.class);
  }

  @Override
  public void unbind() {
    DetailCard.InnerViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
    target.subTitleView = null;
    target.listView = null;
    target.joinTeamBtn = null;
    target.batchUploadBtn = null;
  }
}
