// Stand-in for cardslib's CardRecyclerView (cardslib is not served): a RecyclerView that tells its card adapter about itself.
package it.gmariotti.cardslib.library.recyclerview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import it.gmariotti.cardslib.library.recyclerview.internal.BaseRecyclerViewAdapter;

public class CardRecyclerView extends RecyclerView {

    public CardRecyclerView(Context context) {
        super(context);
    }

    public CardRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseRecyclerViewAdapter) {
            ((BaseRecyclerViewAdapter) adapter).setCardRecyclerView(this);
        }
    }
}
