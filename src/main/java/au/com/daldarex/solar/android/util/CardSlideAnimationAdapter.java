/*
 * Card recycler adapter that animates a card the first time its position is bound. The card slides
 * up from half the list's measured height while fading in, over 300 ms with deceleration.
 * lastAnimatedPosition records the highest position animated so far, so scrolling back to earlier
 * cards binds them without animation.
 */
package au.com.daldarex.solar.android.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import it.gmariotti.cardslib.library.recyclerview.internal.BaseRecyclerViewAdapter;
import it.gmariotti.cardslib.library.recyclerview.internal.CardArrayRecyclerViewAdapter;

public class CardSlideAnimationAdapter extends CardArrayRecyclerViewAdapter
{
	/**
	 * Starts at -1 so that position 0 animates on its first bind.
	 */
	private int lastAnimatedPosition;
	private final int duration = 300;
	private final Interpolator interpolator = new DecelerateInterpolator();
	private boolean animationEnabled = true;
	
	public CardSlideAnimationAdapter(Context context)
	{
		super(context, null);
		lastAnimatedPosition = -1;
	}
	
	public void setAnimationEnabled(boolean enabled)
	{
		animationEnabled = enabled;
	}

	@Override
	public void onBindViewHolder(BaseRecyclerViewAdapter.CardViewHolder viewHolderBase, int position)
	{
		super.onBindViewHolder(viewHolderBase, position);
		// only animate items appearing for the first time
		if (animationEnabled && position > lastAnimatedPosition)
		{
			Animator[] animators = createAnimators(viewHolderBase.itemView);
			for (Animator animator : animators)
			{
				animator.setInterpolator(interpolator);
				animator.setDuration(duration).start();
			}
			lastAnimatedPosition = position;
		}
	}

	protected Animator[] createAnimators(View view)
	{
		return new Animator[]
		{
			ObjectAnimator.ofFloat(view, "translationY", getCardRecyclerView().getMeasuredHeight() >> 1, 0),
			ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
		};
	}
}
