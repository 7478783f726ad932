/*
 * Stand-in for the cardslib card (the library is not served): a card with an optional header,
 * an id, a title and a type, and click and long-click listeners; CardGridArrayAdapter shows it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Card {
	protected final Context mContext;
	private CardHeader header;
	private String id;
	private String title;
	private int type;
	private boolean longClickable;
	private OnCardClickListener onClickListener;
	private OnLongCardClickListener onLongClickListener;

	public Card(Context context) {
		mContext = context;
	}

	public void addCardHeader(CardHeader header) {
		this.header = header;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setOnClickListener(OnCardClickListener listener) {
		onClickListener = listener;
	}

	public void setLongClickable(boolean longClickable) {
		this.longClickable = longClickable;
	}

	public void setOnLongClickListener(OnLongCardClickListener listener) {
		onLongClickListener = listener;
	}

	/** The card's view: its header (title and inner layout), then the content of the card. */
	public View getView(Context context, ViewGroup parent) {
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(8, 8, 8, 8);
		if (header != null) view.addView(header.getView(view));
		setupContent(view);
		final View cardView = view;
		if (onClickListener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickListener.onClick(Card.this, cardView);
				}
			});
		}
		if (longClickable && onLongClickListener != null) {
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return onLongClickListener.onLongClick(Card.this, cardView);
				}
			});
		}
		return view;
	}

	/** Adds the card's own content under the header; a plain card shows its title, if any. */
	protected void setupContent(ViewGroup parent) {
		if (header == null && title != null) {
			TextView text = new TextView(mContext);
			text.setText(title);
			parent.addView(text);
		}
	}

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	public interface OnLongCardClickListener {
		boolean onLongClick(Card card, View view);
	}
}
