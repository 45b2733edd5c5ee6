/*
 * Sets PageFragment.listView to the CardRecyclerView with id listview inside the source view,
 * failing when it is missing. unbind clears the field and throws on a second call.
 */
package au.com.daldarex.solar.android.activities;

import android.view.View;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

public class PageFragment_ViewBinding implements Unbinder {
private PageFragment target;
public PageFragment_ViewBinding(PageFragment target, View source) {
this.target = target;
target.listView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", CardRecyclerView.class); }

@Override
public void unbind() {
PageFragment target = this.target;
if (target == null) throw new IllegalStateException("Bindings already cleared.");
this.target = null;
target.listView = null; } }
