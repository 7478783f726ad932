package it.gear.mobilereplica.model;

/**
 * One search hit: its 1-based page and the text around it. Two hits with the same page and
 * snippet are equal, so the search keeps one of them.
 */
public class PDFSearchResult {
	private int pageNumber;
	private String lineSnippet;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getLineSnippet() {
		return lineSnippet;
	}

	public void setLineSnippet(String lineSnippet) {
		this.lineSnippet = lineSnippet;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PDFSearchResult)) return false;
		PDFSearchResult other = (PDFSearchResult) o;
		return pageNumber == other.pageNumber && (lineSnippet == null ? other.lineSnippet == null : lineSnippet.equals(other.lineSnippet));
	}

	@Override
	public int hashCode() {
		return 31 * pageNumber + (lineSnippet == null ? 0 : lineSnippet.hashCode());
	}
}
