/*
 * Stand-in for the cardslib grid of cards: a plain GridView.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CardGridView extends GridView {
	public CardGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
