/*
 * Binds DebugCard's text view to the debugView view in the inflated layout, and clears it on
 * unbind. A second unbind throws, because the target is nulled before the field.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class DebugCard_ViewBinding implements Unbinder {
  private DebugCard target;

  public DebugCard_ViewBinding(DebugCard target, View source) {
    this.target = target;

    target.textView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.debugView, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    DebugCard target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
