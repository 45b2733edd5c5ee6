/*
 * Generic holder for one card's graph, stored as the view's tag so the graph can be reused.
 */
package au.com.daldarex.solar.android.cards;

public class CardViewHolder<G> implements EntityCard.Holder {
    G content;
}
