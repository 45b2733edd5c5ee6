// Stand-in for cardslib's BaseRecyclerViewAdapter (cardslib is not served): one CardViewNative row per card, typed by Card.getType().
package it.gmariotti.cardslib.library.recyclerview.internal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;
import it.gmariotti.cardslib.library.view.CardViewNative;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseRecyclerViewAdapter.CardViewHolder> {

    protected Context mContext;
    private CardRecyclerView cardRecyclerView;

    protected BaseRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public abstract Card getItem(int position);

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * Ignores viewType: every row is a new CardViewNative, where the library inflates its row
     * layout.
     */
    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardViewNative cardView = new CardViewNative(parent.getContext());
        cardView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CardViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        holder.cardView.setCard(getItem(position));
    }

    public CardRecyclerView getCardRecyclerView() {
        return cardRecyclerView;
    }

    public void setCardRecyclerView(CardRecyclerView cardRecyclerView) {
        this.cardRecyclerView = cardRecyclerView;
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        final CardViewNative cardView;

        public CardViewHolder(CardViewNative cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }
}
