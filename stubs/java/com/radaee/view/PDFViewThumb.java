/*
 * Stand-in for the Radaee SDK's thumbnail view type: only its listener is used by the app.
 */
package com.radaee.view;

public class PDFViewThumb {
	public interface PDFThumbListener {
		void OnPageClicked(int pageno);

		void OnThumbsScrolled();
	}
}
