/*
 * Overlays a power line plot on top of an energy plot so that both share one day-long time axis
 * and one tooltip. The constructors build both graphs, and then layoutGraphs makes the power
 * plot's backgrounds transparent and centres both grids so they coincide. updateLayout must then
 * run once the ranges are known: it sizes margins so each plot leaves room for the other's range
 * axis, and it picks one tick count for both. updateValues feeds samples to both graphs, draw2
 * paints energy and then power, and findPoint merges the nearest power and energy points into a
 * TriTooltip.
 */
package au.com.daldarex.solar.android.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;

import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.util.tooltip.ToolTipRelativeLayout;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.FontUtils;
import com.androidplot.xy.XYPlot;

import java.util.GregorianCalendar;

public class DualGraphPanel extends TooltipGraph {

	/**
	 * Front plot. layoutGraphs makes its backgrounds and grid transparent so the energy plot drawn
	 * beneath stays visible.
	 */
	private final PowerGraph powerGraph;
	/**
	 * Back plot, drawn first. Its title also serves as the panel's tooltip text.
	 */
	private final EnergyGraph secondaryGraph;


	/**
	 * Interactive form. The sub-graphs get no tooltip layout of their own, and touches come only
	 * from the power plot, which is drawn on top; this panel builds the combined tooltip itself.
	 */
	public DualGraphPanel(XYPlot planYarn, XYPlot powerYarn,
			ToolTipRelativeLayout layout) {
		super(layout);
		powerGraph = new PowerGraph(powerYarn, (ToolTipRelativeLayout) null);
		secondaryGraph = new EnergyGraph(planYarn, (ToolTipRelativeLayout) null);
		attachTouchListener(powerYarn);
		layoutGraphs();
	}

	/**
	 * Non-interactive form: no touch listener is attached, and the sub-graphs use their
	 * one-argument constructors.
	 */
	public DualGraphPanel(XYPlot planYarn, XYPlot powerYarn) {
		super(null);
		powerGraph = new PowerGraph(powerYarn);
		secondaryGraph = new EnergyGraph(planYarn);
		layoutGraphs();
	}


	/**
	 * Builds the title as the description, then " : ", then the locale-formatted date; either part
	 * may be absent, and if both are null nothing changes. A non-null date also moves both graphs
	 * to that calendar day.
	 */
	public void showTooltipForDate(String dateDescr,
			GregorianCalendar selectedDate) {
		if (selectedDate != null || dateDescr != null) {
			String selDate = "";
			if (selectedDate != null) {
				java.text.DateFormat df = DateFormat
						.getDateFormat(powerGraph.getPlot().getContext());
				selDate += df.format(selectedDate.getTime());
				if (dateDescr != null)
					selDate = " : " + selDate;
			}
			setTooltipText(dateDescr != null ? dateDescr + selDate : selDate);
			if (selectedDate != null)
				setDayRange(selectedDate);
		}
	}

	/**
	 * Sets both graphs to span from local midnight of the given day to the next midnight. The
	 * input is cloned so the caller's calendar is untouched. A selection at 14:30 gives 00:00 that
	 * day to 00:00 the next, and adding one DAY_OF_YEAR rolls over the ends of months and years.
	 */
	private void setDayRange(GregorianCalendar selectedDate) {
		GregorianCalendar day = (GregorianCalendar) selectedDate.clone();
		day.set(GregorianCalendar.HOUR_OF_DAY, 0);
		day.set(GregorianCalendar.MINUTE, 0);
		day.set(GregorianCalendar.SECOND, 0);
		day.set(GregorianCalendar.MILLISECOND, 0);
		long lowerDay = day.getTimeInMillis();
		day.add(GregorianCalendar.DAY_OF_YEAR, 1);
		long upperDay = day.getTimeInMillis();
		powerGraph.setDomainRange(lowerDay, upperDay);
		secondaryGraph.setDomainRange(lowerDay, upperDay);
	}

	/**
	 * Besides hiding all three tooltips, this re-runs layoutGraphs, which resets the shown day to
	 * the current date.
	 */
	@Override
	public void hideTooltip() {
		super.hideTooltip();
		powerGraph.hideTooltip();
		secondaryGraph.hideTooltip();
		layoutGraphs();
	}

	/**
	 * The flag is passed unchanged to setCompact on both graphs.
	 */
	public void setInteractive(boolean isInteractive) {
		powerGraph.setCompact(isInteractive);
		secondaryGraph.setCompact(isInteractive);
	}

	/**
	 * Both plots receive the same minimum size so that their grids, centred in layoutGraphs, land
	 * on the same pixels.
	 */
	@Override
	protected void onHeightChanged(int h) {
		powerGraph.getPlot().setMinimumHeight(h);
		secondaryGraph.getPlot().setMinimumHeight(h);
	}

	@Override
	public void onSizeChanged(int w) {
			powerGraph.getPlot().setMinimumWidth(w);
			secondaryGraph.getPlot().setMinimumWidth(w);
		
	}

	/**
	 * Styling that uses no sample data: software layers on API 11 and later, today's range, a
	 * vertical energy range label at the right edge, and both grids anchored at the centre with
	 * zero offset so they overlap exactly.
	 */
	private void layoutGraphs() {
		// setLayerType and LAYER_TYPE_SOFTWARE exist only from API 11, so older devices skip this
		// step.
		if (Build.VERSION.SDK_INT >= 11) {
			powerGraph.getPlot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			secondaryGraph.getPlot().setLayerType(View.LAYER_TYPE_SOFTWARE,
					null);
		}

		setDayRange(new GregorianCalendar());

		secondaryGraph
				.getPlot()
				.getRangeLabelWidget()
				.setOrientation(TextOrientationType.VERTICAL_DESCENDING);
		secondaryGraph.getPlot().getRangeLabelWidget()
				.setPositionMetrics(new PositionMetrics(0, 
						XLayoutStyle.ABSOLUTE_FROM_RIGHT,  0,
						YLayoutStyle.ABSOLUTE_FROM_CENTER, AnchorPosition.RIGHT_MIDDLE));
		
		powerGraph.getPlot().getDomainLabelWidget().setVisible(false);
		powerGraph.getPlot().getTitleWidget().setVisible(false);
		// This alpha-0 paint hides every background, grid line and domain label of the power plot,
		// so only its line and range axis show over the energy plot.
		Paint invisiblePaint = new Paint();
		invisiblePaint.setAlpha(0);
		
		powerGraph.getPlot().setBackgroundPaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setBackgroundPaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setDomainLabelPaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setGridBackgroundPaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setDomainOriginLabelPaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setRangeOriginLinePaint(invisiblePaint);
		powerGraph.getPlot().getGraphWidget().setDomainGridLinePaint(invisiblePaint);
	    powerGraph.getPlot().getGraphWidget().setRangeGridLinePaint(invisiblePaint);
		

		powerGraph
				.getPlot()
				.getGraphWidget()
				.setPositionMetrics(
						new PositionMetrics(0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
								0, YLayoutStyle.ABSOLUTE_FROM_CENTER,
								AnchorPosition.CENTER));
		secondaryGraph
				.getPlot()
				.getGraphWidget()
				.setPositionMetrics(
						new PositionMetrics(0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
								0, YLayoutStyle.ABSOLUTE_FROM_CENTER,
								AnchorPosition.CENTER));

		// The legends both sit at the bottom but use different anchors: bottom-middle for power
		// and left-bottom for energy.
		powerGraph
				.getPlot()
				.getLegendWidget()
				.setPositionMetrics(
						new PositionMetrics(0, 
								XLayoutStyle.ABSOLUTE_FROM_CENTER, 0,
								YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
								AnchorPosition.BOTTOM_MIDDLE));
		
		secondaryGraph
		.getPlot()
		.getLegendWidget()
		.setPositionMetrics(
				new PositionMetrics(0, 
						XLayoutStyle.ABSOLUTE_FROM_CENTER, 0,
						YLayoutStyle.ABSOLUTE_FROM_BOTTOM,
						AnchorPosition.LEFT_BOTTOM));

	}

	/**
	 * Must run after the ranges change. tryInitialize refreshes labels and formats, the margins
	 * are measured from the current text, and the tick count is chosen from the current ranges.
	 * applyBounds runs last, after setRangeTicks.
	 */
	public void updateLayout() {
		powerGraph.tryInitialize();
		secondaryGraph.tryInitialize();

		// Power's range axis is placed with the first flag true and energy's with it false. The
		// margins below reserve space for power's axis on the left and for energy's on the right.
		powerGraph
				.getPlot()
				.getGraphWidget()
				.setRangeAxisPosition(true, false, 4,
						powerGraph.getRangeFormatPattern());
		secondaryGraph
				.getPlot()
				.getGraphWidget()
				.setRangeAxisPosition(false, false, 4,
						secondaryGraph.getRangeFormat());
		
		powerGraph.getPlot().getRangeLabelWidget().pack();
		secondaryGraph.getPlot().getRangeLabelWidget().pack();
		
		Paint powerRangeLabelPaint = powerGraph.getPlot().getGraphWidget()
				.getRangeLabelPaint();
		Paint powerLabelPaint = powerGraph.getPlot().getRangeLabelWidget()
				.getLabelPaint();
		Rect powerRangeDimensions = FontUtils.getPackedStringDimensions(
				powerGraph.getRangeFormatPattern(), powerRangeLabelPaint);
		Rect powerLabelDimensions = FontUtils.getPackedStringDimensions(
				powerGraph.getPlot().getRangeLabel(), powerLabelPaint);

		// Power's left margin is the packed height of its range label. Energy's left margin adds
		// the width of power's tick pattern text and power's tick extension, so both grids start
		// at the same x while power's axis fills the gap.
		powerGraph.getPlot().getGraphWidget().setMarginLeft(powerLabelDimensions.bottom - powerLabelDimensions.top);
		secondaryGraph.getPlot().getGraphWidget().setMarginLeft(powerRangeDimensions.right - powerRangeDimensions.left + powerLabelDimensions.bottom  - powerLabelDimensions.top + powerGraph.getPlot().getGraphWidget().getRangeLabelTickExtension());

		
		Paint secondaryRangeLabelPaint = secondaryGraph.getPlot().getGraphWidget()
				.getRangeLabelPaint();
		Paint secondaryLabelPaint = secondaryGraph.getPlot().getRangeLabelWidget()
				.getLabelPaint();
		Rect secondaryRangeDimensions = FontUtils.getPackedStringDimensions(
				secondaryGraph.getRangeFormat(), secondaryRangeLabelPaint);
		Rect secondaryLabelDimensions = FontUtils.getPackedStringDimensions(
				secondaryGraph.getPlot().getRangeLabel(), secondaryLabelPaint);
		
		// Mirror of the left side: energy's right margin is its label height, and power's right
		// margin also covers the width of energy's tick text and both tick extensions.
		secondaryGraph.getPlot().getGraphWidget().setMarginRight(secondaryLabelDimensions.bottom - secondaryLabelDimensions.top);
		powerGraph.getPlot().getGraphWidget().setMarginRight(secondaryRangeDimensions.right - secondaryRangeDimensions.left + secondaryLabelDimensions.bottom  - secondaryLabelDimensions.top + powerGraph.getPlot().getGraphWidget().getRangeLabelTickExtension() +secondaryGraph.getPlot().getGraphWidget().getRangeLabelTickExtension());
		

		// The new margins take effect only after the graph widgets recompute their layout.
		powerGraph.getPlot().getGraphWidget().refreshLayout();
		secondaryGraph.getPlot().getGraphWidget().refreshLayout();

		// grid layout
		int minTicks;
		int maxTicks;
		OSApplication app = (OSApplication) powerGraph.getPlot().getContext().getApplicationContext();
		if (powerGraph.isPortrait()) {
			minTicks = 6;
			maxTicks = 10;
		} else {
			minTicks = 4;
			maxTicks = 8;
		}

		// pick the tick count that best fits both range axes
		double lastScore = Double.MAX_VALUE;
		int bestGridRows = 0;
		// Each candidate row count (6 to 10 in portrait, 4 to 8 in landscape) is scored as the
		// sum, over both graphs, of (rangeStart + layout[1]) / rangeEnd from findTickLayout. The
		// lowest sum wins, and the strict comparison keeps the smaller count on ties.
		for (int rows = minTicks; rows <= maxTicks; rows++) {
			long[] powerLayout = AbstractPlot.findTickLayout(
					powerGraph.getRangeStart(), powerGraph.getRangeEnd(), rows,
					rows);
			long[] secondaryLayout = AbstractPlot.findTickLayout(
					secondaryGraph.getRangeStart(),
					secondaryGraph.getRangeEnd(), rows, rows);
			double thisScore = ((powerGraph.getRangeStart() + powerLayout[1]) / powerGraph
					.getRangeEnd())
					+ ((secondaryGraph.getRangeStart() + secondaryLayout[1]) / secondaryGraph
							.getRangeEnd());

			if (thisScore < lastScore) {
				bestGridRows = rows;
				lastScore = thisScore;
			}
		}
		// The same count goes to both graphs so their grid rows line up.
		powerGraph.setRangeTicks(bestGridRows, bestGridRows);
		secondaryGraph.setRangeTicks(bestGridRows, bestGridRows);

		powerGraph.applyBounds();
		secondaryGraph.applyBounds();
	}

	public void updateValues(double timeVal, long powerVal, double energyVal) {
		// A time equal to this marker adds no power point, but the energy graph still receives a
		// point.
		if (timeVal != Integer.MIN_VALUE) {
			powerGraph.addPoint(timeVal, powerVal);
		}
		secondaryGraph.addPoint(timeVal, energyVal);
	}

	/**
	 * The text is shown as the energy plot's title, because the power plot's title widget is
	 * hidden.
	 */
	public void setTooltipText(String descr) {
		secondaryGraph.setTitle(descr);
	}

	/**
	 * Energy is drawn first so that the transparent power plot lands on top of it.
	 */
	@Override
	public void draw2(Canvas canvas, int width, int height) {
		secondaryGraph.draw2(canvas, width, height);
		powerGraph.draw2(canvas, width, height);
	}

	/**
	 * Finds the nearest power point within lastClosest, then accepts an energy point only if it
	 * beats that distance. The other graph is then searched at the found point's pixel position,
	 * so both tooltip rows refer to the same time. Returns null only when neither graph has a
	 * point in range.
	 */
	@Override
	TooltipProvider findPoint(PointF touchPoint, double lastClosest) {

		PowerPoint powerPoint = (PowerPoint) powerGraph.findPoint(touchPoint,
				lastClosest);
		EnergyPoint energyPoint = (EnergyPoint) secondaryGraph.findPoint(touchPoint,
				powerPoint != null ? powerPoint.getPointValue() : lastClosest);

		if (powerPoint == null && energyPoint == null) {
			return null;
		} else {
			if (energyPoint != null) {
				// Position-only search: finds the power sample nearest in x to the energy point,
				// with its distance measured from the real touch.
				powerPoint = powerGraph.findPoint(energyPoint.getPixelPoint(), touchPoint);
			} else {
				energyPoint = secondaryGraph.findPointAt(powerPoint.getPixelPoint(),
						touchPoint);
			}
			return new TriTooltip(powerGraph.getPlot().getContext(), powerPoint, energyPoint);
		}

	}
}
