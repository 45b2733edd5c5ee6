/*
 * Attaches the four views of one event row to an EventsCard.DataViewHolder and detaches them
 * again. The constructor fills the holder's fields from the row view, and unbind clears them,
 * which may happen only once per binding.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class EventsCard$DataViewHolder_ViewBinding implements Unbinder {
  private EventsCard.DataViewHolder target;

  public EventsCard$DataViewHolder_ViewBinding(EventsCard.DataViewHolder target, View source) {
    this.target = target;

    // Each lookup fails if the id is missing or the view is not of the given type, and the quoted
    // text names the field in that failure.
    target.imageView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.stateIcon, "field 'imageView'", ImageView.class);
    target.textView2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView2, "field 'textView2'", TextView.class);
    target.textView3 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView3, "field 'textView3'", TextView.class);
    target.textView4 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textView4, "field 'textView4'", TextView.class);
  }

  @Override
  public void unbind() {
    EventsCard.DataViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.textView2 = null;
    target.textView3 = null;
    target.textView4 = null;
  }
}
