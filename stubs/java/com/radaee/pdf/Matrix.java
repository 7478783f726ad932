/*
 * Stand-in for the Radaee SDK's render matrix: scale (sx, sy) and offset (x0, y0) from PDF points
 * to bitmap pixels. PDFBox renders at the scale |sx| and turns the page upright itself, so the
 * stand-in keeps sx alone.
 */
package com.radaee.pdf;

public class Matrix {
	final float sx;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
	}
}
