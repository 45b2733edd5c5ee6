/*
 * Shows a single text string in a themed card. setText can be called before or after the card's
 * view exists. The text is kept in a field, and updateText writes it to the bound view only once
 * both the text and the view are present, whether from setText or from setupInnerViewElements.
 */
package au.com.daldarex.solar.android.cards;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.util.IdIndexer;

import butterknife.BindView;
import butterknife.ButterKnife;

public class DebugCard extends it.gmariotti.cardslib.library.internal.Card
{
	private final Fragment fragment;
	private String text;
	@BindView(R.id.debugView)
    TextView textView;

	public DebugCard(Context context, Fragment fragment)
	{
		super(context, R.layout.debug_card_inner_content);

		this.fragment = fragment;

		setType(IdIndexer.indexFor(R.layout.debug_card_inner_content));
		applyBackground();
	}

	private void applyBackground() {
		TypedValue typedValue = new TypedValue();

		Activity myActivity = fragment.getActivity();
		Resources.Theme theme = myActivity.getTheme();
		theme.resolveAttribute(R.attr.card_bkgrnd, typedValue, true);

		setBackgroundResourceId(typedValue.resourceId);
	}

	@Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
		// Binding happens on each call, so textView always refers to the latest inflated view
		// before the stored text is applied.
		ButterKnife.bind(this, view);
		updateText();
	}

	public void setText(String text) {
		this.text = text;
		updateText();
	}

	/**
	 * Skips the update while either the text or the view is still missing. A later setText or bind
	 * fills it in.
	 */
	private void updateText() {
		if (text != null && textView != null) {
			textView.setText(text);
		}
	}
}
