/*
 * Stand-in for the Radaee SDK's render matrix: scale (sx, sy) and offset (x0, y0) from PDF points
 * to bitmap pixels. A negative sy with y0 = page height flips the PDF's bottom-up axis.
 */
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, x0, y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}
}
