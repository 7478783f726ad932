/*
 * Stand-in for the Radaee SDK's thumbnail strip: one cell per page in a row; a tap on a cell
 * reports its page to the listener.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

public class PDFThumbView extends View {
	private Document doc;
	private PDFViewThumb.PDFThumbListener listener;
	private int current;
	private final Paint paint = new Paint();

	public PDFThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener) {
		this.doc = doc;
		this.listener = listener;
	}

	public void thumbGotoPage(int pageno) {
		current = pageno;
		invalidate();
	}

	public void thumbClose() {
		doc = null;
		listener = null;
	}

	private float cellWidth() {
		return getHeight() * 0.7f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (doc == null || listener == null) return false;
		if (event.getAction() == MotionEvent.ACTION_UP && cellWidth() > 0) {
			int page = (int) (event.getX() / cellWidth());
			if (page < doc.GetPageCount()) listener.OnPageClicked(page);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null) return;
		for (int i = 0; i < doc.GetPageCount(); i++) {
			paint.setColor(i == current ? Color.rgb(0, 123, 167) : Color.LTGRAY);
			// Each page is a plain grey box, or a blue one for the current page, where the SDK's
			// thumbnail strip shows rendered page images.
			canvas.drawRect(i * cellWidth() + 4, 4, (i + 1) * cellWidth() - 4, getHeight() - 4, paint);
		}
	}
}
