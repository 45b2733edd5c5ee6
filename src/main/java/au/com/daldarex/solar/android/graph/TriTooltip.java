/*
 * Combines a power point and an energy point at the same time into one tooltip with time, power
 * and energy rows. At least one point must be non-null; a missing one is shown as zero in W or Wh.
 */
package au.com.daldarex.solar.android.graph;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;
import au.com.daldarex.solar.android.util.tooltip.ToolTipView;
import au.com.daldarex.solar.android.util.tooltip.TooltipBuilder;

class TriTooltip implements TooltipProvider {

	private final Context context;
	private final PowerPoint powerPoint;
	private final EnergyPoint dataPoint;

	TriTooltip(Context context, PowerPoint powerPoint,
			EnergyPoint dataPoint) {
		this.context = context;
		this.powerPoint = powerPoint;
		this.dataPoint = dataPoint;
	}

	/**
	 * The time row comes from the power point when there is one. The tooltip is anchored at the
	 * power point if there is no energy point or if the power point's distance is not greater than
	 * the energy point's; otherwise it is anchored at the energy point.
	 */
	@Override
	public ToolTipView createTooltip(ToolTipRelativeLayout topView) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tri_tooltip, null);
		TextView valueView = (TextView) layout.findViewById(R.id.textView1);
		if (powerPoint != null) {
			valueView.setText(powerPoint.getXText());
		} else {
			valueView.setText(dataPoint.getXText());
		}
		TextView powerView = (TextView) layout.findViewById(R.id.textView2);
		if (powerPoint != null) {
			powerView.setText(powerPoint.getYText());
		} else {
			powerView.setText(AppUtils.formatScaled(0.0, 0.0)
					+ context.getResources().getString(
							R.string.unit_w));
		}
		TextView energyView = (TextView) layout.findViewById(R.id.textView3);
		if (dataPoint != null) {
			energyView.setText(dataPoint.getYText());
		} else {
			energyView.setText(AppUtils.formatScaled(0.0, 0.0)
					+ context.getResources().getString(
							R.string.unit_wh));
		}

		TooltipBuilder builder = new TooltipBuilder().withContentView(layout)
				.withColor(Color.LTGRAY)
				.showArrow()
				.withAnimationType(TooltipBuilder.TooltipAnimation.FADE);

		return powerPoint != null
				&& (dataPoint == null || powerPoint.getPointValue() <= dataPoint
						.getPointValue()) ? powerPoint
				.showTooltip(builder, topView) : dataPoint.showTooltip(builder,
				topView);
	}
}
