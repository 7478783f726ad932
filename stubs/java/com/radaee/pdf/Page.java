/*
 * Stand-in for the closed Radaee PDF SDK's Page: rendering, text search and annotations of one
 * page, handed on to Apache PDFBox (PDFRenderer, PDFTextStripper, PDAnnotation).
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class Page {
	final Document doc;
	final int index;
	private String text = "";
	private final List<RectF> charRects = new ArrayList<RectF>();

	Page(Document doc, int index) {
		this.doc = doc;
		this.index = index;
	}

	PDPage pdPage() {
		return doc.pd.getPage(index);
	}

	/** Draws the page into the bitmap, scaled by the matrix. */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		try {
			BufferedImage image = new PDFRenderer(doc.pd).renderImage(index, Math.abs(mat.sx));
			int w = Math.min(bmp.getWidth(), image.getWidth());
			int h = Math.min(bmp.getHeight(), image.getHeight());
			int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
			bmp.setPixels(pixels, 0, w, 0, 0, w, h);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Reads the page's characters and their boxes (PDF points, origin at the top left). */
	public void ObjsStart() {
		final StringBuilder chars = new StringBuilder();
		charRects.clear();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String string, List<TextPosition> positions) {
					for (TextPosition p : positions) {
						chars.append(p.getUnicode());
						for (int i = 1; i < p.getUnicode().length(); i++) charRects.add(null);
						charRects.add(new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
								p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj() + p.getHeightDir() / 4));
					}
				}

				@Override
				protected void writeWordSeparator() {
					chars.append(' ');
					charRects.add(null);
				}

				@Override
				protected void writeLineSeparator() {
					chars.append('\n');
					charRects.add(null);
				}
			};
			stripper.setStartPage(index + 1);
			stripper.setEndPage(index + 1);
			stripper.getText(doc.pd);
		} catch (IOException e) {
		}
		text = chars.toString();
	}

	public int ObjsGetCharCount() {
		return text.length();
	}

	public String ObjsGetString(int from, int to) {
		from = Math.max(0, from);
		to = Math.min(text.length(), to);
		return from < to ? text.substring(from, to) : "";
	}

	/** Moves a character index to the start (dir < 0) or the last character (dir > 0) of its word. */
	public int ObjsAlignWord(int index, int dir) {
		if (text.isEmpty()) return 0;
		index = Math.max(0, Math.min(text.length() - 1, index));
		if (dir < 0) {
			while (index > 0 && !Character.isWhitespace(text.charAt(index - 1))) index--;
		} else {
			while (index < text.length() - 1 && !Character.isWhitespace(text.charAt(index + 1))) index++;
		}
		return index;
	}

	/** The index of the character at a point in PDF points, or -1. */
	public int charAt(float x, float y) {
		for (int i = 0; i < charRects.size(); i++) {
			RectF r = charRects.get(i);
			if (r != null && r.contains(x, y)) return i;
		}
		return -1;
	}

	/** The box around the characters from..to (inclusive), or null. */
	public RectF boxOf(int from, int to) {
		RectF box = null;
		for (int i = from; i <= to && i < charRects.size(); i++) {
			RectF r = charRects.get(i);
			if (r == null) continue;
			if (box == null) box = new RectF(r);
			else box.union(r);
		}
		return box;
	}

	/** Null when the text does not occur on the page (ObjsStart must have run). */
	public Finder FindOpen(String str, boolean matchCase, boolean wholeWord) {
		String hay = matchCase ? text : text.toLowerCase(Locale.getDefault());
		String needle = matchCase ? str : str.toLowerCase(Locale.getDefault());
		Finder finder = new Finder();
		for (int i = needle.isEmpty() ? -1 : hay.indexOf(needle); i >= 0; i = hay.indexOf(needle, i + 1)) {
			boolean whole = (i == 0 || !Character.isLetterOrDigit(hay.charAt(i - 1)))
					&& (i + needle.length() >= hay.length() || !Character.isLetterOrDigit(hay.charAt(i + needle.length())));
			if (!wholeWord || whole) finder.firsts.add(i);
		}
		return finder.firsts.isEmpty() ? null : finder;
	}

	/** The annotation under a point in PDF points from the top left, or null. */
	public Annotation annotationAt(float x, float y) {
		try {
			float h = pdPage().getCropBox().getHeight();
			for (PDAnnotation a : pdPage().getAnnotations()) {
				PDRectangle r = a.getRectangle();
				if (r != null && r.contains(x, h - y)) return new Annotation(a);
			}
		} catch (IOException e) {
		}
		return null;
	}

	/** Adds a yellow highlight over the box (PDF points from the top left). */
	public void addHighlight(RectF box) throws IOException {
		float h = pdPage().getCropBox().getHeight();
		PDAnnotationTextMarkup markup = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
		markup.setRectangle(new PDRectangle(box.left, h - box.bottom, box.width(), box.height()));
		markup.setQuadPoints(new float[] {box.left, h - box.top, box.right, h - box.top, box.left, h - box.bottom, box.right, h - box.bottom});
		markup.setColor(new org.apache.pdfbox.pdmodel.graphics.color.PDColor(new float[] {1, 1, 0},
				org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB.INSTANCE));
		markup.constructAppearances();
		pdPage().getAnnotations().add(markup);
	}

	public void removeAnnotation(Annotation annot) throws IOException {
		List<PDAnnotation> annotations = pdPage().getAnnotations();
		annotations.remove(annot.annotation);
		pdPage().setAnnotations(annotations);
	}

	public void Close() {
	}

	public class Finder {
		final List<Integer> firsts = new ArrayList<Integer>();

		public int GetCount() {
			return firsts.size();
		}

		public int GetFirstChar(int index) {
			return firsts.get(index);
		}

		public void Close() {
		}
	}

	public class Annotation {
		public final PDAnnotation annotation;

		Annotation(PDAnnotation annotation) {
			this.annotation = annotation;
		}

		/** 2 link, 9 highlight, 0 any other kind. */
		public int GetType() {
			if (annotation instanceof PDAnnotationLink) return 2;
			if (PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT.equals(annotation.getSubtype())) return 9;
			return 0;
		}
	}
}
