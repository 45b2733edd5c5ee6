/*
 * Fills a ListDetailAdapter.ViewHolder's two TextViews by id from a row view, and throws if either
 * view is missing or of another type. unbind clears both fields and the target, so a second call
 * throws IllegalStateException.
 */
package au.com.daldarex.solar.android.util;

import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ListDetailAdapter$ViewHolder_ViewBinding implements Unbinder
{
	private ListDetailAdapter.ViewHolder target;

	public ListDetailAdapter$ViewHolder_ViewBinding(ListDetailAdapter.ViewHolder target, View source)
	{
		this.target = target;

		target.textView1 = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'textView1'", TextView.class);
		target.textView2 = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'textView2'", TextView.class);
	}

	@Override
	public void unbind()
	{
		ListDetailAdapter.ViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.textView1 = null;
		target.textView2 = null;
	}
}
