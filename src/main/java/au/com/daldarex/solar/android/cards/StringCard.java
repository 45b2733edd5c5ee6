/*
 * Shows the live DC readings of one numbered string of one inverter: a title, optionally prefixed
 * by the system name, above a grid of power, voltage and current. The constructor applies the
 * theme's card background through the fragment's activity. bindView sets the title and the holder.
 * Only on a detailed refresh with history available does refreshData point the fixed three-cell
 * adapter at that history and attach it to the grid.
 */
package au.com.daldarex.solar.android.cards;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.InverterHistory;
import au.com.daldarex.solar.android.activities.LiveFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

@SuppressWarnings("WeakerAccess")
public class StringCard extends EntityCard<StringCard.InnerViewHolder> {

	private final LiveFragment activityFragment;
	private final InverterEntity inverter;
	/**
	 * Zero-based string index, passed to the history getters and shown plus one in the title.
	 */
	private final int index;
	private final boolean showSystemName;
	private final StringPowerAdapter powerAdapter;

	private void applyCardBackground() {
		TypedValue typedValue = new TypedValue();
		Activity activity = activityFragment.getActivity();
		Resources.Theme theme = activity.getTheme();
		theme.resolveAttribute(R.attr.card_bkgrnd, typedValue, true);
		setBackgroundResourceId(typedValue.resourceId);
	}

	public int getInverterId() {
		return inverter.getId();
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void bindView(ViewGroup viewGroup, View view) {
		Object t = view.getTag();

		InnerViewHolder holder;
		if (t != null && t instanceof InnerViewHolder) {
			holder = (InnerViewHolder) t;
		} else {
			holder = new InnerViewHolder(view);
		}
		String defaultTitle = String.format(
				view.getResources().getString(R.string.live_string_title),
				index + 1);
		String title = showSystemName ? inverter.getSystemName() + " " + defaultTitle : defaultTitle;
		holder.headerView.setText(title);

		setHolder(holder);
	}

	public StringCard(Context context, LiveFragment fragment, InverterEntity inverter, int index, boolean showSystemName) {
		super(context, R.layout.string_card_inner_content);
		this.activityFragment = fragment;
		this.inverter = inverter;
		this.index = index;
		this.showSystemName = showSystemName;

		powerAdapter = new StringPowerAdapter(context);

		applyCardBackground();
	}

	@Override
	protected void refreshData(boolean detailed) {
		// Without a detailed refresh or a history for this inverter, the grid keeps whatever it
		// last showed.
		if (detailed && getModel().getHistory(inverter) != null) {
			// The source must be set before the adapter is attached, because getView reads it for
			// every cell.
			powerAdapter.setSource(getModel().getHistory(inverter));
			getHolder().gridView.setAdapter(powerAdapter);
		}
	}

	public class StringPowerAdapter extends BaseAdapter {
		private final Context context;
		private InverterHistory source;

		public StringPowerAdapter(Context context) {
			this.context = context;
		}

		public void setSource(InverterHistory source) {
			this.source = source;
			// Lets a grid that already holds this adapter redraw with the new history.
			notifyDataSetChanged();
		}

		public int getCount() {
			// Always exactly three cells: power, voltage and current.
			return 3;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			GridViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.power_list_item, null);
				holder = new GridViewHolder(view);
			} else {
				view = convertView;
				holder = (GridViewHolder) view.getTag();
			}
			switch (position) {
				case 0:
					holder.labelView.setText(R.string.live_pdc);
					// Power is scaled by 1000 and shown without decimals, e.g. 2.345 becomes 2345.
					holder.valueView.setText(String.format("%.0f", source.getDcPower(index) * 1000F));
					break;
				case 1:
					holder.labelView.setText(R.string.live_udc_v);
					// Voltage keeps two decimals, e.g. 241.5 shows as 241.50.
					holder.valueView.setText(String.format("%.2f", source.getDcVoltage(index)));
					break;
				case 2:
					holder.labelView.setText(R.string.live_idc_a);
					// Current keeps three decimals, e.g. 5.2 shows as 5.200.
					holder.valueView.setText(String.format("%.3f", source.getDcCurrent(index)));
					break;
				default:
					// Reached only for positions past the three counted cells; it leaves the label
					// blank and shows the position number.
					holder.labelView.setText("");
					holder.valueView.setText(String.format("%d", position));
					break;
			}
			return view;
		}
	}

	static class GridViewHolder {
		@BindView(R.id.spotLabel) TextView labelView;
		@BindView(R.id.spotValue) TextView valueView;

		private GridViewHolder(View view) {
			ButterKnife.bind(this, view);
			// Tagging the cell with its holder lets getView reuse it when the grid recycles the
			// view.
			view.setTag(this);
		}
	}

	static class InnerViewHolder implements Holder {
		@BindView(R.id.string_title) TextView headerView;
		@BindView(R.id.gridView) GridView gridView;

		InnerViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}

	}
}
