/*
 * Each "with" method sets one option and returns the same builder so calls can chain; a later call
 * overrides an earlier one.
 */
package au.com.daldarex.solar.android.util.tooltip;

import android.graphics.Color;
import android.view.View;

/**
 * Describes a tooltip bubble: its content view, background colour, shadow, arrow and how it
 * appears. ToolTipRelativeLayout.showToolTip builds the bubble from it.
 */
public class TooltipBuilder
{
	public enum TooltipAnimation
	{
		NONE,
		FADE
	}
	
	private View contentView;
	/**
	 * Defaults are white, no shadow, no arrow, no animation and no content.
	 */
	private int color = Color.WHITE;
	private boolean shadow = false;
	private boolean arrow = false;
	private TooltipAnimation animation = TooltipAnimation.NONE;
	
	public TooltipBuilder withContentView(View contentView)
	{
		this.contentView = contentView;
		return this;
	}
	
	public TooltipBuilder withColor(int color)
	{
		this.color = color;
		return this;
	}
	
	public TooltipBuilder withShadow()
	{
		this.shadow = true;
		return this;
	}
	
	public TooltipBuilder showArrow()
	{
		this.arrow = true;
		return this;
	}
	
	/**
	 * Passing null takes neither fade branch, so the bubble appears and goes without animation.
	 */
	public TooltipBuilder withAnimationType(TooltipAnimation animation)
	{
		this.animation = animation;
		return this;
	}
	
	/**
	 * Package-private readers used by ToolTipView; the content may be null, which leaves the
	 * bubble empty.
	 */
	View getContentView()
	{
		return contentView;
	}
	
	int getColor()
	{
		return color;
	}
	
	boolean hasShadow()
	{
		return shadow;
	}
	
	boolean hasArrow()
	{
		return arrow;
	}
	
	TooltipAnimation getAnimation()
	{
		return animation;
	}
}
