/*
 * Stand-in for the cardslib card header: a title over an inner layout that subclasses fill in
 * setupInnerViewElements.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardHeader {
	protected final Context mContext;
	private final int innerLayout;
	private String title;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		this.innerLayout = innerLayout;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	View getView(ViewGroup parent) {
		LinearLayout header = new LinearLayout(mContext);
		header.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(mContext);
		titleView.setText(title);
		titleView.setTextSize(18);
		header.addView(titleView);
		View inner = LayoutInflater.from(mContext).inflate(innerLayout, header, false);
		header.addView(inner);
		setupInnerViewElements(header, inner);
		return header;
	}

	/**
	 * Empty in this stub; cardslib's default sets the header title into the inner layout's title
	 * view.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
