/*
 * Creates a tooltip view inside the given tooltip layout; PointTooltip implements it.
 */
package au.com.daldarex.solar.android.graph;

import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;
import au.com.daldarex.solar.android.util.tooltip.ToolTipView;

public interface TooltipProvider {
	ToolTipView createTooltip(ToolTipRelativeLayout toolTipRelativeLayout);
}
