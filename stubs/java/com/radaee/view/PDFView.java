/*
 * Stand-in for the Radaee SDK's page viewer state: zoom scale and the text being found. The
 * viewer's events reach the app through PDFViewListener (see com.radaee.reader.PDFReader).
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class PDFView {
	float scale = 1;
	final float minScale = 1;
	String findText;
	int findPage = -1;

	public float vGetScale() {
		return scale;
	}

	public float vGetMinScale() {
		return minScale;
	}

	public void vSetScale(float scale) {
		this.scale = Math.max(minScale, scale);
	}

	public void vFindStart(String text, int pageno) {
		findText = text;
		findPage = pageno;
	}

	public String vGetFindText() {
		return findText;
	}

	public int vGetFindPage() {
		return findPage;
	}

	public void vFindEnd() {
		findText = null;
		findPage = -1;
	}

	public interface PDFViewListener {
		void OnPDFPageChanged(int pageno);

		boolean OnPDFDoubleTapped(float x, float y);

		boolean OnPDFSingleTapped(float x, float y);

		void OnPDFLongPressed(float x, float y);

		void OnPDFShowPressed(float x, float y);

		void OnPDFSelectEnd();

		void OnPDFFound(boolean found);

		void OnPDFInvalidate(boolean post);

		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);

		void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);

		void OnPDFZoomEnd();

		boolean OnPDFFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}
}
