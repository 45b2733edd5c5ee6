/*
 * Connects the title text and the event list of an events card to an EventsCard.InnerViewHolder
 * and later clears those two fields; the constructor must run before unbind, and unbind may run
 * only once.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.Unbinder;

public class EventsCard$InnerViewHolder_ViewBinding implements Unbinder {
  private EventsCard.InnerViewHolder target;

  public EventsCard$InnerViewHolder_ViewBinding(EventsCard.InnerViewHolder target, View source) {
    this.target = target;

    target.title_view = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.events_title, "field 'title_view'", TextView.class);
    target.listView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.event_card_main_inner_list, "field 'listView'", ArrayListLayout.class);
  }

  @Override
  public void unbind() {
    EventsCard.InnerViewHolder target = this.target;
    // A second unbind finds the target already null and throws instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title_view = null;
    target.listView = null;
  }
}
