/*
 * Stand-in for the closed Radaee PDF SDK's Document, with the members the app calls. The real
 * work (opening with a password, pages, sizes, outlines) is handed on to Apache PDFBox.
 */
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

public class Document {
	PDDocument pd;
	private String path;
	private String password;
	private int pagesLimit = 0;

	/** 0 opened, -1 a password is needed or the given one is wrong, -3 missing or damaged file. */
	public int Open(String path, String password) {
		Close();
		try {
			pd = PDDocument.load(new File(path), password == null ? "" : password);
			this.path = path;
			this.password = password == null ? "" : password;
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (IOException e) {
			return -3;
		}
	}

	/** The PDFBox document behind this one, for the reader stand-in. */
	public PDDocument getPDDocument() {
		return pd;
	}

	public String getPath() {
		return path;
	}

	public String getPassword() {
		return password;
	}

	public void Close() {
		try {
			if (pd != null) pd.close();
		} catch (IOException e) {
		}
		pd = null;
	}

	public boolean IsOpened() {
		return pd != null;
	}

	/** Pages past n are hidden (preview of an issue). */
	public void setPagesLimit(int n) {
		pagesLimit = n;
	}

	public int GetPageCount() {
		if (pd == null) return 0;
		int count = pd.getNumberOfPages();
		return pagesLimit > 0 ? Math.min(pagesLimit, count) : count;
	}

	public Page GetPage(int index) {
		return new Page(this, index);
	}

	public float GetPageWidth(int index) {
		return pd.getPage(index).getCropBox().getWidth();
	}

	public float GetPageHeight(int index) {
		return pd.getPage(index).getCropBox().getHeight();
	}

	/** The first root outline, or null when the document has none or is not open. */
	public Outline GetOutlines() {
		if (pd == null) return null;
		PDDocumentOutline outline = pd.getDocumentCatalog().getDocumentOutline();
		return outline == null || outline.getFirstChild() == null ? null : new Outline(outline.getFirstChild());
	}

	public class Outline {
		private final PDOutlineItem item;

		Outline(PDOutlineItem item) {
			this.item = item;
		}

		public String GetTitle() {
			return item.getTitle();
		}

		/** The 0-based page the entry points at, -1 when it has none. */
		public int GetDest() {
			try {
				PDPage page = item.findDestinationPage(pd);
				return page == null ? -1 : pd.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetChild() {
			return item.getFirstChild() == null ? null : new Outline(item.getFirstChild());
		}

		public Outline GetNext() {
			return item.getNextSibling() == null ? null : new Outline(item.getNextSibling());
		}
	}
}
