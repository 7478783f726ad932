/*
 * Stand-in for the closed Radaee PDF SDK's Global settings (the native renderer is not available
 * here; the documents are read with Apache PDFBox, see Document).
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {
	/** View mode asked by the reader: 2 curl, 3 single pages, 6 dual pages. */
	public static int def_view = 3;
	public static float zoomStep = 1;

	/** Nothing to load: the PDFBox stand-in needs no native library or font maps. */
	public static void Init(Activity act) {
	}
}
