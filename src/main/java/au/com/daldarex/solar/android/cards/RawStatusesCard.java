/*
 * Shows one card that lists every status record of the model's first history as rows of time, day
 * energy, power and source letters. The constructor builds a single adapter and applies the
 * theme's card background, which needs the fragment's activity. bindView sets or reuses the inner
 * holder, and refreshData refills the adapter from the status map and attaches it to that holder's
 * list.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.DataSource;
import au.com.daldarex.solar.android.entities.StatusEntity;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class RawStatusesCard extends EntityCard<RawStatusesCard.InnerViewHolder> {
	private final Fragment fragment;
	private final StatusEntityAdapter adapter;

	public RawStatusesCard(Context context, Fragment fragment) {
		super(context, R.layout.status_card_inner_content);
		this.fragment = fragment;

		this.adapter = new StatusEntityAdapter(context);

		// The fragment must already be attached when the card is built, since hasData reads its
		// activity's theme.
		hasData();
	}

	private void hasData() {
		TypedValue typedValue = new TypedValue();
		FragmentActivity activity = fragment.getActivity();
		Resources.Theme theme = activity.getTheme();
		// Resolves the card_bkgrnd theme attribute, following references, and uses the resolved
		// resource id as the card background.
		theme.resolveAttribute(R.attr.card_bkgrnd, typedValue, true);
		setBackgroundResourceId(typedValue.resourceId);
	}

	@Override
	public void bindView(ViewGroup viewGroup, View view) {
		Object t = view.getTag();

		InnerViewHolder holder = t != null && t instanceof InnerViewHolder
				? (InnerViewHolder) t
				: new InnerViewHolder(view);

		setHolder(holder);
	}

	@Override
	protected void refreshData(boolean detailed) {
		adapter.clear();
		// Row order is the iteration order of the status map's values; no sorting happens here.
		List<StatusEntity> unsorted = new ArrayList<>(getModel().getFirstHistory().getStatusMap().values());
		adapter.addAll(unsorted);
		getHolder().listView.setAdapter(adapter);
	}

	public class StatusEntityAdapter extends ArrayAdapter<StatusEntity> {
		private final DateFormat timeFormat;

		public StatusEntityAdapter(Context context) {
			super(context, 0);
			// Uses a fixed 24-hour pattern, so a reading at a quarter past two in the afternoon
			// shows as 14:15 whatever the user's clock setting.
			this.timeFormat = new SimpleDateFormat("HH:mm");
		}

		@Override
		public int getViewTypeCount() {
			// A single view type guarantees that each recycled row holds a DataViewHolder tag for
			// the cast below.
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StatusEntity item = getItem(position);

			View view;
			DataViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.status_card_list_item, parent, false);
				holder = new DataViewHolder(view);
			} else {
				view = convertView;
				holder = (DataViewHolder) view.getTag();
			}

			holder.textView1.setText(timeFormat.format(item.getDateTime()));
			// Day energy is shown with three decimals, e.g. 1.5 becomes 1.500, using the default
			// locale's decimal mark.
			holder.textView2.setText(String.format("%.3f", dayEnergyOf(item)));
			holder.textView3.setText(String.valueOf(powerOf(item)));

			StringBuilder sb = new StringBuilder();
			if (item.isDataSource(DataSource.Inverter))
				sb.append("I");
			if (item.isDataSource(DataSource.PVOutput))
				sb.append("P");
			if (item.isDataSource(DataSource.Local))
				sb.append("L");
			holder.textView4.setText(sb.toString());

			return view;
		}

		private long powerOf(StatusEntity item) {
			// Inverter-sourced items show the inverter's own reading and all others fall back to
			// the PVOutput value. An item marked with both sources therefore uses the inverter
			// figure, here and in dayEnergyOf.
			return item.isDataSource(DataSource.Inverter) ? item.getPower() : item.getPvoPower();
		}

		private double dayEnergyOf(StatusEntity item) {
			return item.isDataSource(DataSource.Inverter) ? item.getDayEnergy() : item.getPvoDayEnergy();
		}
	}

	static class DataViewHolder {
		@BindView(R.id.textView1) TextView textView1;
		@BindView(R.id.textView2) TextView textView2;
		@BindView(R.id.textView3) TextView textView3;
		@BindView(R.id.textView4) TextView textView4;

		DataViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}

	static class InnerViewHolder implements Holder {
		@BindView(R.id.status_card_main_inner_list) ArrayListLayout listView;

		private InnerViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}
}
