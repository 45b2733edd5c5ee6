/*
 * Pads this toolbar holder by the top system inset, through onApplyWindowInsets on Lollipop and
 * later and through fitSystemWindows before that; both paths use applyTopInset. The inset is added
 * only when the attached ActivityHelper reports isTabletLayout. setActivityHelper requests the
 * insets again so the padding is recomputed once the helper is known.
 */
package au.com.daldarex.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import au.com.daldarex.android.ActivityHelper;

/**
 * Holds the toolbar. When the status bar is translucent the content is drawn behind it, so this
 * view moves the toolbar down by the status bar's height and lets its own background show there.
 */
public class ScrimInsetsToolbar extends FrameLayout {
    private ActivityHelper activityHelper;
    private int baseTopPadding;

    public ScrimInsetsToolbar(Context context) {
        this(context, null);
    }

    public ScrimInsetsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once, so every inset pass adds to the padding from the layout and not to the
        // previous result. For example, an 8 px base with a 24 px inset gives 32 px on every pass.
        baseTopPadding = getPaddingTop();
    }

    /**
     * The helper tells whether the status bar is translucent.
     */
    public void setActivityHelper(ActivityHelper activityHelper) {
        this.activityHelper = activityHelper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestApplyInsets();
        }
    }

    private boolean isBehindStatusBar() {
        return activityHelper != null && activityHelper.isTabletLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        applyTopInset(insets.getSystemWindowInsetTop());
        return insets;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applyTopInset(insets.top);
        }
        // Returning false leaves the insets unconsumed for the other views.
        return false;
    }

    private void applyTopInset(int top) {
        setPadding(getPaddingLeft(), baseTopPadding + (isBehindStatusBar() ? top : 0),
                getPaddingRight(), getPaddingBottom());
    }
}
