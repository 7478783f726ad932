/*
 * Stand-in for the Radaee SDK's reader view: shows the current page of a Document (rendered by
 * PDFBox through Page), turns pages on a fling, finds text, and turns a long press into a word
 * selection that can be highlighted, or picks the annotation under it. Gestures and changes
 * are reported to the PDFViewListener, which the app forwards back to the On... methods here.
 */
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

public class PDFReader extends View {
	private Document doc;
	private final PDFView viewer = new PDFView();
	private PDFView.PDFViewListener viewListener;
	private PDFReaderListener readerListener;
	private int pageno = 0;
	private Page.Annotation annot;
	private float pointX, pointY;
	private boolean selecting;
	private RectF selection;
	private Bitmap pageBitmap;
	private int bitmapPage = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GestureDetector gestures;

	public PDFReader(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return viewListener != null && viewListener.OnPDFSingleTapped(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return viewListener != null && viewListener.OnPDFDoubleTapped(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (viewListener != null) viewListener.OnPDFLongPressed(e.getX(), e.getY());
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (viewListener == null || viewListener.OnPDFFling(e1, e2, vx, vy)) return true;
				PDFGotoPage(e1.getX() > e2.getX() ? pageno + 1 : pageno - 1);
				return true;
			}
		});
	}

	public void PDFOpen(Document doc, boolean anim, PDFView.PDFViewListener viewListener, PDFReaderListener readerListener) {
		this.doc = doc;
		this.viewListener = viewListener;
		this.readerListener = readerListener;
		pageno = 0;
	}

	public PDFView getPDFViewer() {
		return viewer;
	}

	public int getPageno() {
		return pageno;
	}

	/** Goes to a page (clamped to the document); the change is reported after this call returns. */
	public void PDFGotoPage(int page) {
		if (doc == null || doc.GetPageCount() == 0) return;
		page = Math.max(0, Math.min(doc.GetPageCount() - 1, page));
		if (page == pageno) return;
		pageno = page;
		final int changed = page;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (viewListener != null) viewListener.OnPDFPageChanged(changed);
			}
		});
		invalidate();
	}

	public void PDFSetScale(float scale) {
		viewer.vSetScale(scale);
		invalidate();
	}

	/**
	 * matchCase and wholeWord are ignored in this stub, and findAll also searches with both off,
	 * whereas the SDK's find honours both flags.
	 */
	public void PDFFindStart(String text, boolean matchCase, boolean wholeWord, int page) {
		viewer.vFindStart(text, page);
	}

	/** Looks for the text started by PDFFindStart on its page and reports whether it is there. */
	public void findAll() {
		if (doc == null || viewer.vGetFindText() == null) return;
		Page page = doc.GetPage(viewer.vGetFindPage());
		page.ObjsStart();
		Page.Finder finder = page.FindOpen(viewer.vGetFindText(), false, false);
		if (viewListener != null) viewListener.OnPDFFound(finder != null);
	}

	/** Page points (from the top left) per view pixel. */
	private float pointsPerPixel() {
		float width = getWidth() == 0 ? doc.GetPageWidth(pageno) : getWidth();
		return doc.GetPageWidth(pageno) / (width * viewer.vGetScale());
	}

	public Page.Annotation getAnnotationFromPoint(float x, float y) {
		pointX = x * pointsPerPixel();
		pointY = y * pointsPerPixel();
		annot = doc.GetPage(pageno).annotationAt(pointX, pointY);
		return annot;
	}

	public Page.Annotation getAnnotationFromPointOnClickAnnot(float x, float y) {
		return getAnnotationFromPoint(x, y);
	}

	/** Follows the link picked by the last tap: a page of this document or an address. */
	public void handletAnnotLink() {
		if (annot == null || !(annot.annotation instanceof PDAnnotationLink)) return;
		try {
			PDAnnotationLink link = (PDAnnotationLink) annot.annotation;
			PDAction action = link.getAction();
			if (action instanceof PDActionURI) {
				if (readerListener != null) readerListener.OnOpenURI(((PDActionURI) action).getURI());
			} else {
				Object dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
				if (dest instanceof PDPageDestination) PDFGotoPage(((PDPageDestination) dest).retrievePageNumber());
			}
		} catch (IOException e) {
		}
	}

	/** The annotation picked by the last long press becomes the one to edit. */
	public void handletAnnotLongPressed() {
		if (annot != null && readerListener != null) readerListener.OnAnnotClicked(new PDFVPage(), annot);
	}

	public void PDFRemoveAnnot() {
		if (annot == null) return;
		try {
			doc.GetPage(pageno).removeAnnotation(annot);
			modified();
		} catch (IOException e) {
		}
		annot = null;
	}

	public void PDFEndAnnot() {
		annot = null;
	}

	/** Starts or ends selecting; starting selects the word under the last long press. */
	public void PDFSetSelect() {
		selecting = !selecting;
		if (!selecting) return;
		Page page = doc.GetPage(pageno);
		page.ObjsStart();
		int at = page.charAt(pointX, pointY);
		int from = page.ObjsAlignWord(at, -1), to = page.ObjsAlignWord(at, 1);
		selection = at < 0 ? null : page.boxOf(from, to);
		if (selection != null && readerListener != null) readerListener.OnSelectEnd(page.ObjsGetString(from, to + 1));
	}

	public void clearSelection() {
		selection = null;
		invalidate();
	}

	/** Highlights the selected text. */
	public boolean PDFSetSelMarkup(int type) {
		if (selection == null) return false;
		try {
			doc.GetPage(pageno).addHighlight(selection);
			modified();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void modified() {
		bitmapPage = -1;
		if (readerListener != null) readerListener.OnPageModified(pageno);
		invalidate();
	}

	public boolean PDFCanSave() {
		return doc != null && doc.IsOpened();
	}

	/** Writes the annotations back to the file, keeping its user password. */
	public boolean PDFSave() {
		try {
			PDDocument pd = doc.getPDDocument();
			if (pd.isEncrypted()) {
				StandardProtectionPolicy policy = new StandardProtectionPolicy(UUID.randomUUID().toString(),
						doc.getPassword(), pd.getCurrentAccessPermission());
				policy.setEncryptionKeyLength(128);
				pd.protect(policy);
			}
			File file = new File(doc.getPath());
			File saved = new File(file.getPath() + ".save");
			pd.save(saved);
			return saved.renameTo(file);
		} catch (IOException e) {
			return false;
		}
	}

	public void PDFClose() {
		if (doc != null) doc.Close();
		doc = null;
	}

	public void OnPDFPageChanged(int pageno) {
		if (readerListener != null) readerListener.OnPageChanged(pageno);
	}

	/** Switches between the whole page and a zoom of Global.zoomStep. */
	public boolean OnPDFDoubleTapped(float x, float y) {
		PDFSetScale(viewer.vGetScale() > viewer.vGetMinScale() ? viewer.vGetMinScale() : viewer.vGetMinScale() + Global.zoomStep);
		return true;
	}

	public void OnPDFFound(boolean found) {
		invalidate();
	}

	public void OnPDFInvalidate(boolean post) {
		if (post) postInvalidate();
		else invalidate();
	}

	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return doc != null && gestures.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null || !doc.IsOpened() || getWidth() == 0) return;
		if (bitmapPage != pageno) {
			float scale = getWidth() / doc.GetPageWidth(pageno);
			pageBitmap = Bitmap.createBitmap(getWidth(), (int) (doc.GetPageHeight(pageno) * scale), Bitmap.Config.ARGB_8888);
			pageBitmap.eraseColor(0xFFFFFFFF);
			doc.GetPage(pageno).RenderToBmp(pageBitmap, new Matrix(scale, -scale, 0, doc.GetPageHeight(pageno) * scale));
			bitmapPage = pageno;
		}
		canvas.save();
		canvas.scale(viewer.vGetScale(), viewer.vGetScale());
		canvas.drawBitmap(pageBitmap, 0, 0, null);
		canvas.restore();
		if (viewListener != null) viewListener.OnPDFPageDisplayed(canvas, new PDFVPage());
	}

	public interface PDFReaderListener {
		void OnPageChanged(int pageno);

		void OnPageModified(int pageno);

		void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

		void OnSelectEnd(String text);

		void OnOpenURI(String uri);

		void OnOpenMovie(String path);

		void OnOpenSound(int[] paras, String path);

		void OnOpenAttachment(String path);

		void OnOpen3D(String path);
	}
}
