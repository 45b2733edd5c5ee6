// Stand-in for cardslib's Card (cardslib is not served): one card with its inner layout, view type and background.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * No title, header, thumbnail or click listeners, unlike the library's Card.
 */
public class Card {

    protected Context mContext;
    private final int innerLayout;
    private int type;
    private int backgroundResourceId;
    private View cardView;

    public Card(Context context, int innerLayout) {
        this.mContext = context;
        this.innerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setBackgroundResourceId(int backgroundResourceId) {
        this.backgroundResourceId = backgroundResourceId;
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }

    /**
     * Called each time the inner layout is bound to this card.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    public View getCardView() {
        return cardView;
    }

    public void setCardView(View cardView) {
        this.cardView = cardView;
    }
}
