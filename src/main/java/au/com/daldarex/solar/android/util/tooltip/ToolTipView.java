/*
 * The constructor lays out the bubble once from the builder: a padded, rounded box holding the
 * content view and, if asked for, an arrow below it. show and remove run the fade the builder
 * chose, and a tap on the bubble goes through onClick to the listener. Colour, content, arrow and
 * shadow are read only at construction, so later builder changes do not restyle a built bubble.
 * The animation is read each time show or remove runs.
 */
package au.com.daldarex.solar.android.util.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A tooltip bubble: the builder's content on a rounded background of its colour, with an optional
 * arrow under it. A tap reports the bubble to its listener.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener
{
	public interface OnToolTipViewClickedListener
	{
		void onToolTipClicked(ToolTipView toolTipView);
	}
	
	private static final int FADE_DURATION = 200;
	
	private final TooltipBuilder builder;
	private OnToolTipViewClickedListener listener;
	
	ToolTipView(Context context, TooltipBuilder builder)
	{
		super(context);
		this.builder = builder;
		setOrientation(VERTICAL);
		
		// Sizes below are in dp, turned into pixels with the screen density: 6 dp of padding is 12
		// px at density 2.
		float density = context.getResources().getDisplayMetrics().density;
		
		FrameLayout content = new FrameLayout(context);
		GradientDrawable background = new GradientDrawable();
		background.setColor(builder.getColor());
		background.setCornerRadius(4 * density);
		content.setBackground(background);
		int padding = (int) (6 * density);
		content.setPadding(padding, padding, padding, padding);
		if (builder.getContentView() != null)
		{
			// An Android view can have only one parent, so a content view already shown in another
			// bubble makes addView throw.
			content.addView(builder.getContentView());
		}
		addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		if (builder.hasArrow())
		{
			View arrowView = new ArrowView(context, builder.getColor());
			LayoutParams arrowParams = new LayoutParams((int) (12 * density), (int) (8 * density));
			arrowParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
			addView(arrowView, arrowParams);
		}
		
		// setElevation exists only from Lollipop on, so older devices get no shadow.
		if (builder.hasShadow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			setElevation(4 * density);
		}
		
		setOnClickListener(this);
	}
	
	public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener)
	{
		this.listener = listener;
	}
	
	void show()
	{
		if (builder.getAnimation() == TooltipBuilder.TooltipAnimation.FADE)
		{
			setAlpha(0f);
			animate().alpha(1f).setDuration(FADE_DURATION);
		}
	}
	
	/**
	 * Takes the bubble off its layout (after fading out when the builder asked for a fade).
	 */
	public void remove()
	{
		final ViewGroup parent = (ViewGroup) getParent();
		// Already removed or never added, so there is nothing to do.
		if (parent == null)
		{
			return;
		}
		
		if (builder.getAnimation() == TooltipBuilder.TooltipAnimation.FADE)
		{
			// The view stays a child until the fade ends; the end action then removes it.
			animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable()
			{
				@Override
				public void run()
				{
					parent.removeView(ToolTipView.this);
				}
			});
		}
		else
		{
			parent.removeView(this);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (listener != null)
		{
			listener.onToolTipClicked(this);
		}
	}
	
	/**
	 * A downward triangle in the bubble's colour.
	 */
	private static class ArrowView extends View
	{
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		
		ArrowView(Context context, int color)
		{
			super(context);
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Rebuilt on every draw from the current size, so the triangle follows whatever size
			// the layout params give.
			path.reset();
			path.moveTo(0, 0);
			path.lineTo(getWidth(), 0);
			path.lineTo(getWidth() / 2f, getHeight());
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
