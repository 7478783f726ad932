package it.gear.mobilereplica.model;

/**
 * The bookmark and note of one page of an issue, with the data and the page thumbnail.
 */
public class PageAttachments {
	private int pageNum;
	private byte[] thumbnail;
	private String note;
	private boolean bookmarked;
	private String pdfName;
	private String pdfTitle;
	private String pdfNumYear;
	private String pdfCode;
	private long modificationDate;
	private String signature;
	private boolean only_shop;
	private String number;
	private String year;
	private String suffix;
	private String sku;
	private String hash;

	public PageAttachments() {
	}

	public PageAttachments(int pageNum, byte[] thumbnail) {
		this.pageNum = pageNum;
		this.thumbnail = thumbnail;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public String getPdfName() {
		return pdfName;
	}

	public void setPdfName(String pdfName) {
		this.pdfName = pdfName;
	}

	public String getPdfTitle() {
		return pdfTitle;
	}

	public void setPdfTitle(String pdfTitle) {
		this.pdfTitle = pdfTitle;
	}

	public String getPdfNumYear() {
		return pdfNumYear;
	}

	public void setPdfNumYear(String pdfNumYear) {
		this.pdfNumYear = pdfNumYear;
	}

	public String getPdfCode() {
		return pdfCode;
	}

	public void setPdfCode(String pdfCode) {
		this.pdfCode = pdfCode;
	}

	public long getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(long modificationDate) {
		this.modificationDate = modificationDate;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isOnly_shop() {
		return only_shop;
	}

	public void setOnly_shop(boolean only_shop) {
		this.only_shop = only_shop;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
