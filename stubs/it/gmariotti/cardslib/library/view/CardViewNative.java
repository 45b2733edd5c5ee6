// Stand-in for cardslib's CardViewNative (cardslib is not served): a CardView that inflates a card's inner layout and binds it.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import it.gmariotti.cardslib.library.internal.Card;

/**
 * Builds only the inner layout, with no header, thumbnail or expand area, unlike the library's
 * CardViewNative.
 */
public class CardViewNative extends CardView {

    private final FrameLayout innerFrame;
    private View innerView;
    private int innerLayout;

    public CardViewNative(Context context) {
        this(context, null);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        innerFrame = new FrameLayout(context);
        addView(innerFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the card's inner layout (kept while the layout stays the same, as when a row is
     * recycled for a card of the same type) and lets the card set up its views.
     */
    public void setCard(Card card) {
        if (innerView == null || innerLayout != card.getInnerLayout()) {
            innerFrame.removeAllViews();
            innerLayout = card.getInnerLayout();
            innerView = LayoutInflater.from(getContext()).inflate(innerLayout, innerFrame, false);
            innerFrame.addView(innerView);
        }
        if (card.getBackgroundResourceId() != 0) {
            innerFrame.setBackgroundResource(card.getBackgroundResourceId());
        }
        card.setCardView(this);
        card.setupInnerViewElements(innerFrame, innerView);
    }
}
