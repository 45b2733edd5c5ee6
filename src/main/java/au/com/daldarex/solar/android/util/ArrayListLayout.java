/*
 * Renders every item of an ArrayAdapter as a child of a vertical LinearLayout, with no scrolling
 * or view recycling, or inflates an optional layout when the adapter is empty. The children are
 * built once per setAdapter call, so setEmptyView must come first, and later adapter changes need
 * another setAdapter call.
 */
package au.com.daldarex.solar.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

public class ArrayListLayout extends LinearLayout
{
	private ArrayAdapter adapter;
	private View childView;
	/**
	 * -1 means no empty layout; the check accepts any id of 0 or more.
	 */
	private int emptyViewId = -1;

	public ArrayListLayout(Context context)
	{
		super(context);
	}
	
	public ArrayListLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ArrayListLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setEmptyView(int emptyViewId)
	{
		this.emptyViewId = emptyViewId;
	}
	
	public void setAdapter(ArrayAdapter adapter)
	{
		this.adapter = adapter;
		setOrientation(LinearLayout.VERTICAL);
		if (this.adapter != null)
		{
			removeAllViews();
			
			if (adapter.isEmpty())
			{
				if (emptyViewId >= 0)
				{
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(emptyViewId, null, false);
					addView(view);
				}
			}
			else
			{
				for (int i = 0; i < this.adapter.getCount(); i++)
				{
					// No convertView or parent is passed, so each item gets a freshly built view.
					childView = this.adapter.getView(i, null, null);
					addView(childView);
				}
			}
		}
	}
}
