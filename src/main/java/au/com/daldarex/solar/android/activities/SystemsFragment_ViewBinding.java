/*
 * Binds SystemsFragment.listView to the required RecyclerView with id android.R.id.list, and
 * clears it on unbind. A second unbind throws IllegalStateException, because the fragment
 * reference is nulled the first time.
 */
package au.com.daldarex.solar.android.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SystemsFragment_ViewBinding implements Unbinder {
  private SystemsFragment fragment;

  public SystemsFragment_ViewBinding(SystemsFragment fragment, View paramView) {
    this.fragment = fragment;
    
    fragment.listView = Utils.findRequiredViewAsType(paramView, android.R.id.list, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SystemsFragment fragment = this.fragment;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.listView = null;
  }
}
