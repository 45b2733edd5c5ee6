/*
 * Shows one AC phase of an inverter as a card holding a three-row grid of power, voltage and
 * current. The card reuses the string card's inner layout and holder. setupInnerViewElements fills
 * the header, and refreshData then hands the inverter's history from the model to a
 * PhaseGridAdapter before attaching that adapter to the grid. The adapter reads per-phase values
 * from that history. Its rows recycle item views through a small holder stored in each view's tag.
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
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.LiveFragment;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.InverterHistory;

import butterknife.BindView;
import butterknife.ButterKnife;

public class ACPhaseCard extends EntityCard<StringCard.InnerViewHolder>
{
	/**
	 * The host must already be attached to an activity when the card is built, because
	 * applyBackground reads the activity's theme from the constructor.
	 */
	private final LiveFragment host;
	private final InverterEntity inverter;
	/**
	 * Zero-based phase index, passed to the history getters and shown one-based in the header.
	 */
	private final int phase;
	private final boolean showSystemName;
	private final PhaseGridAdapter gridAdapter;

	public ACPhaseCard(Context context, LiveFragment host, InverterEntity inverter, int phase, boolean showSystemName)
	{
		super(context, R.layout.string_card_inner_content);

		this.host = host;
		this.inverter = inverter;
		this.phase = phase;
		this.showSystemName = showSystemName;

		gridAdapter = new PhaseGridAdapter(context);

		applyBackground();
	}

	/**
	 * Resolves the card_bkgrnd theme attribute to a resource id, so the card background follows
	 * the active theme.
	 */
	private void applyBackground() {
		TypedValue typedValue = new TypedValue();

		Activity myActivity = host.getActivity();
		Resources.Theme theme = myActivity.getTheme();
		theme.resolveAttribute(R.attr.card_bkgrnd, typedValue, true);

		setBackgroundResourceId(typedValue.resourceId);
	}

	public int getInverterId()
	{
		return inverter.getId();
	}

	public int getIndex()
	{
		return phase;
	}

	/**
	 * Reuses a holder already stored in the view's tag, so a recycled card view is not bound
	 * twice. The header is the localised phase title with phase + 1 filled in, so phase 0 shows as
	 * 1, optionally prefixed by the system name and a space.
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		Object viewHolderObj = view.getTag();
		StringCard.InnerViewHolder viewHolder;
		if (viewHolderObj != null && viewHolderObj instanceof StringCard.InnerViewHolder)
			viewHolder = (StringCard.InnerViewHolder) viewHolderObj;
		else
			viewHolder = new StringCard.InnerViewHolder(view);

		String phaseTitle = view.getResources().getString(R.string.live_phase_title);
		phaseTitle = String.format(phaseTitle, phase + 1);
		if (showSystemName)
			phaseTitle = inverter.getSystemName() + " " + phaseTitle;

		viewHolder.headerView.setText(phaseTitle);
		setHolder(viewHolder);
	}

	/**
	 * Grid content is replaced only when the flag is set and the model has history for this
	 * inverter. Otherwise the grid keeps whatever it showed before. Because the adapter is
	 * attached only after setReadings, readings is set whenever the grid asks it for views.
	 */
	@Override
	protected void refreshData(boolean b) {
		boolean haveData = b && getModel().getHistory(inverter) != null;
		if (haveData) {
			gridAdapter.setReadings(getModel().getHistory(inverter));
			getHolder().gridView.setAdapter(gridAdapter);
		}
	}

	/**
	 * A fixed three-row adapter with no item objects or ids. Each row is built from the current
	 * readings for the card's phase.
	 */
	public class PhaseGridAdapter extends BaseAdapter {
		private final Context context;
		private InverterHistory readings;

		public PhaseGridAdapter(Context context) {
			this.context = context;
		}

		/**
		 * notifyDataSetChanged makes an already attached grid redraw its rows with the new
		 * history.
		 */
		public void setReadings(InverterHistory readings) {
			this.readings = readings;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * A new row view is inflated only when none is offered for recycling. Its holder
		 * constructor tags the view, so the else branch can take the holder back from the tag.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.power_list_item, null);
				viewHolder = new ViewHolder(view);
			}
			else
				viewHolder = (ViewHolder) view.getTag();
			switch (i)
			{
				case 0:
					viewHolder.labelView.setText(R.string.live_pdc);
					// Power is multiplied by 1000 and shown with no decimals, so 1.2345 becomes
					// "1235".
					viewHolder.valueView.setText(String.format("%.0f", readings.getAcPower(phase) * 1000));
					break;

				case 1:
					viewHolder.labelView.setText(R.string.live_udc_v);
					// Voltage is shown with two decimals and current with three, for example 240.5
					// as "240.50".
					viewHolder.valueView.setText(String.format("%.2f", readings.getAcVoltage(phase)));
					break;

				case 2:
					viewHolder.labelView.setText(R.string.live_idc_a);
					viewHolder.valueView.setText(String.format("%.3f", readings.getAcCurrent(phase)));
					break;

				default:
					viewHolder.labelView.setText("");
					viewHolder.valueView.setText(String.format("%d", i));
					break;
			}

			return view;
		}
	}

	/**
	 * Binds the two row text views through ButterKnife and stores itself as the view's tag, so
	 * getView can reuse it when the row is recycled.
	 */
	static class ViewHolder
	{
		@BindView(R.id.spotLabel)
		TextView labelView;

		@BindView(R.id.spotValue)
		TextView valueView;

		private ViewHolder(View itemView)
		{
			ButterKnife.bind(this, itemView);
			itemView.setTag(this);
		}
	}
}
