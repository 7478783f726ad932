/*
 * Stand-in for the Radaee SDK's view page: the page the viewer shows (0-based index).
 */
package com.radaee.view;

public class PDFVPage {
	final int pageno;

	public PDFVPage(int pageno) {
		this.pageno = pageno;
	}

	public int GetPageNo() {
		return pageno;
	}
}
