/*
 * Shows DetailItems as two-line rows inflated from detail_card_list_item, with the title in
 * textView1 and the value in textView2. A new row gets a ViewHolder bound by ButterKnife and
 * stored as the view's tag. A reused convertView returns its holder from that tag, so only the
 * text is reset.
 */
package au.com.daldarex.solar.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.BindView;
import butterknife.ButterKnife;

public class ListDetailAdapter extends ArrayAdapter<DetailItem>
{
	static class ViewHolder
	{
		@BindView(R.id.textView1) TextView textView1;
		@BindView(R.id.textView2) TextView textView2;
		
		private ViewHolder(View view)
		{
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}
	
	public ListDetailAdapter(Context context)
	{
		// Resource 0 is never used because getView inflates its own layout.
		super(context, 0);
	}

	@Override
	public int getViewTypeCount()
	{
		// All rows use one layout, so any recycled view can show any item.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DetailItem item = getItem(position);
		ViewHolder holder;
		
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.detail_card_list_item, parent, false);
			holder = new ViewHolder(convertView);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView1.setText(item.getTitle());
		holder.textView2.setText(item.getValue());
		return convertView;
	}
}
