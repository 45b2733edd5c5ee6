/*
 * Shows one card that lists every output record of the model's first history, one row each with
 * date, total energy, day energy and a code for its data sources. The card keeps a single adapter.
 * bindView attaches or reuses the holder tagged on the inner view, and refreshData then refills
 * the adapter and hands it to that holder's list.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.OutputEntity;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class RawOutputsCard extends EntityCard<RawOutputsCard.InnerViewHolder> {
	private final Fragment fragment;
	private final OutputEntityAdapter adapter;

	public RawOutputsCard(Context context, Fragment fragment) {
		super(context, R.layout.output_card_inner_content);
		this.fragment = fragment;
		// One adapter serves every refresh; refreshData empties and refills it rather than
		// building a new one.
		this.adapter = new OutputEntityAdapter(getContext());
	}

	@Override
	public void bindView(ViewGroup viewGroup, View view) {
		Object t = view.getTag();

		// A holder already tagged on the view is reused, so the view lookups run once per view.
		InnerViewHolder holder = t != null && t instanceof InnerViewHolder
				? (InnerViewHolder) t
				: new InnerViewHolder(view);

		setHolder(holder);
	}

	@Override
	protected void refreshData(boolean detailed) {
		adapter.clear();
		// Rows keep whatever order the output map's values iterate in; nothing here sorts them.
		List<OutputEntity> unsorted = new ArrayList<>(getModel().getFirstHistory().getOutputMap().values());
		adapter.addAll(unsorted);
		getHolder().headerView.setAdapter(adapter);
	}

	public class OutputEntityAdapter extends ArrayAdapter<OutputEntity> {
		private final java.text.DateFormat dateFormat;

		public OutputEntityAdapter(Context context) {
			super(context, 0);
			// Uses the device's date format setting, so the date cell follows the user's locale
			// and preferences.
			this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		}

		@Override
		public int getViewTypeCount() {
			// With one view type, every recycled row carries a ListViewHolder tag, which the cast
			// in getView relies on.
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OutputEntity item = getItem(position);

			View view;
			ListViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.output_card_list_item, parent, false);
				holder = new ListViewHolder(view);
			} else {
				view = convertView;
				holder = (ListViewHolder) view.getTag();
			}

			holder.textView1.setText(dateFormat.format(item.getDate()));
			holder.textView2.setText(String.valueOf(item.getTotalEnergy()));
			holder.textView3.setText(String.valueOf(item.getDayEnergy()));

			StringBuilder sb = new StringBuilder();
			// Source letters are appended in a fixed order. An item from the inverter and the
			// local store shows IL, and one from none of the listed sources shows an empty cell.
			if (item.isDataSource(DataSource.Inverter))
				sb.append("I");
			if (item.isDataSource(DataSource.PVOutput))
				sb.append("P");
			if (item.isDataSource(DataSource.Local))
				sb.append("L");
			holder.textView4.setText(sb.toString());

			return view;
		}
	}

	static class ListViewHolder {
		@BindView(R.id.textView1) TextView textView1;
		@BindView(R.id.textView2) TextView textView2;
		@BindView(R.id.textView3) TextView textView3;
		@BindView(R.id.textView4) TextView textView4;

		ListViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}

	static class InnerViewHolder implements Holder {
		@BindView(R.id.output_card_main_inner_list) ArrayListLayout headerView;

		InnerViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}
}
