/*
 * Shows the model's maximum temperature in the unit chosen in the default shared preferences. A
 * matching unit label is set at bind time and the number on each refresh.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.BindView;
import butterknife.ButterKnife;

@SuppressWarnings("WeakerAccess")
public class TemperatureCard extends EntityCard<TemperatureCard.InnerViewHolder> {

	private boolean isCelsius(Context context) {
		// Only the exact value CELSIUS, which is also the default when the key is unset, selects
		// Celsius; any other stored value means Fahrenheit.
		String tu = PreferenceManager.getDefaultSharedPreferences(context).getString("os.temp_units", "CELSIUS");
		return tu.equals("CELSIUS");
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
		// The unit label follows the preference on every bind, as refreshData's value does.
		int resId = isCelsius(view.getContext()) ? R.string.live_temperature_c : R.string.live_temperature_f;
		holder.labelView.setText(view.getResources().getString(resId));

		setHolder(holder);
	}

	@Override
	protected void refreshData(boolean detailed) {
		float tc = getModel().getMaxTemperature();
		// Converts Celsius to Fahrenheit, e.g. 25 gives 25 * 9 / 5 + 32 = 77, shown with one
		// decimal as 77.0.
		float tf = tc * 9 / 5 + 32;
		float t = isCelsius(getContext()) ? tc : tf;
		getHolder().textView2.setText(String.format("%.1f", t));
	}

	protected TemperatureCard() {
		super(null, 0);
	}

	static class InnerViewHolder implements Holder {
		@BindView(R.id.textView1) TextView labelView;
		@BindView(R.id.textView2) TextView textView2;

		private InnerViewHolder(View view) {
			ButterKnife.bind(this, view);
			view.setTag(this);
		}
	}
}
