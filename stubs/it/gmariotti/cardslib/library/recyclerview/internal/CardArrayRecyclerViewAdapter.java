// Stand-in for cardslib's CardArrayRecyclerViewAdapter (cardslib is not served): a card list behind a RecyclerView.
package it.gmariotti.cardslib.library.recyclerview.internal;

import android.content.Context;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CardArrayRecyclerViewAdapter extends BaseRecyclerViewAdapter {

    private final List<Card> cards;

    public CardArrayRecyclerViewAdapter(Context context, List<Card> cards) {
        super(context);
        this.cards = cards != null ? cards : new ArrayList<Card>();
    }

    @Override
    public Card getItem(int position) {
        return cards.get(position);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public void add(Card card) {
        cards.add(card);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends Card> newCards) {
        cards.addAll(newCards);
        notifyDataSetChanged();
    }

    public boolean remove(Card card) {
        boolean removed = cards.remove(card);
        notifyDataSetChanged();
        return removed;
    }
}
