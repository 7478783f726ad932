/*
 * Carries the fields of one issue between the database, the download tasks and the PDF viewer, as
 * plain getters and setters with no checks or defaults beyond Java's own. Tasks read it and write
 * back into it: the version check replaces signature and asyncKeyData and then saves the whole
 * object, while the viewer launch reads titles, codes, sample pages and the only-shop flag from
 * it. Reference fields are stored and returned as given, so callers share the same Date and byte
 * array objects.
 */
package it.gear.mobilereplica.model;

import java.util.Date;

/**
 * Rappresenta un fascicolo della rivista con tutte le informazioni necessarie per il database e le activity
 */
public final class Issue {

	private String id;
	/**
	 * Key under which the version check keeps asyncKeyData in the default shared preferences, and
	 * the code sent when fetching new key data.
	 */
	private String sku;
	private String prodCode;
	private String imageUrl;
	private String prodTitle;
	private String category;
	private Date issueDate;
	private String issueTitle;
	private String issueYear;
	private String issueNumber;
	private String issueTitleSuffix;
	/**
	 * The PDF of a new version is saved under this name, so the existing path keeps pointing at
	 * it.
	 */
	private String pdfFileName;
	private String pdfUrl;
	/**
	 * Defaults to 0, as do pdfSize, samplePages, lastOpenedPage and countNotOpened, when never
	 * set.
	 */
	private int order;
	private int pdfSize;
	/**
	 * getCover hands back this same array, so changing its contents changes the issue's cover.
	 */
	private byte[] cover;
	private String imageName;
	/**
	 * Sent with the cover request when a new version of the issue is downloaded.
	 */
	private String lastIssueHash;
	private boolean hasNoteOrFav;
	private boolean alreadyDownloaded;
	private boolean isBook;
	/**
	 * Handed to the PDF viewer; the version check sets it to the empty string when a fresh key
	 * cannot be obtained.
	 */
	private String signature;
	private int samplePages;
	private Date lastOpenedDate;
	private Date downloadDate;
	private int lastOpenedPage;
	private int countNotOpened;
	private boolean isFree;
	/**
	 * When true, the version check may refresh signature and asyncKeyData before the issue is
	 * opened.
	 */
	private boolean isOnlyShop;
	/**
	 * Time in milliseconds that the version check compares, through a preference keyed by sku,
	 * with System.currentTimeMillis() to decide whether to fetch new key data; set to 0 when the
	 * fetch fails and no valid stored time remains.
	 */
	private long asyncKeyData;
	private String metaJson;
	
	/**
	 * @return id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return pdfUrl
	 */
	public String getPdfUrl() {
		return pdfUrl;
	}

	/**
	 * @param pdfUrl
	 *            pdfUrl
	 */
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

	/**
	 * @return prodCode
	 */
	public String getProdCode() {
		return prodCode;
	}

	/**
	 * @param prodCode
	 *            prodCode
	 */
	public void setProdCode(String prodCode) {
		this.prodCode = prodCode;
	}

	/**
	 * @return imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            imageUrl
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return prodTitle
	 */
	public String getProdTitle() {
		return prodTitle;
	}

	/**
	 * @param prodTitle
	 *            prodTitle
	 */
	public void setProdTitle(String prodTitle) {
		this.prodTitle = prodTitle;
	}

	/**
	 * @return issueDate
	 */
	public Date getIssueDate() {
		return issueDate;
	}

	/**
	 * @param issueDate
	 *            issueDate
	 */
	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	/**
	 * @return issueTitle
	 */
	public String getIssueTitle() {
		return issueTitle;
	}

	/**
	 * @param issueTitle
	 *            issueTitle
	 */
	public void setIssueTitle(String issueTitle) {
		this.issueTitle = issueTitle;
	}

	/**
	 * @return pdfFileName
	 */
	public String getPdfFileName() {
		return pdfFileName;
	}

	/**
	 * @param pdfFileName
	 *            pdfFileName
	 */
	public void setPdfFileName(String pdfFileName) {
		this.pdfFileName = pdfFileName;
	}

	/**
	 * @return order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @param order
	 *            order
	 */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return pdfSize
	 */
	public int getPdfSize() {
		return pdfSize;
	}

	/**
	 * @param pdfSize
	 *            pdfSize
	 */
	public void setPdfSize(int pdfSize) {
		this.pdfSize = pdfSize;
	}

	public boolean isHasNoteOrFav() {
		return hasNoteOrFav;
	}

	public void setHasNoteOrFav(boolean hasNoteOrFav) {
		this.hasNoteOrFav = hasNoteOrFav;
	}

	public boolean isAlreadyDownloaded() {
		return alreadyDownloaded;
	}

	public void setAlreadyDownloaded(boolean alreadyDownloaded) {
		this.alreadyDownloaded = alreadyDownloaded;
	}

	public byte[] getCover() {
		return cover;
	}

	public void setCover(byte[] cover) {
		this.cover = cover;
	}

	public int getSamplePages() {
		return samplePages;
	}

	public void setSamplePages(int samplePages) {
		this.samplePages = samplePages;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIssueYear() {
		return issueYear;
	}

	public void setIssueYear(String issueYear) {
		this.issueYear = issueYear;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}
	
	public String getIssueTitleSuffix() {
		return issueTitleSuffix;
	}

	public void setIssueTitleSuffix(String issueTitleSuffix) {
		this.issueTitleSuffix = issueTitleSuffix;
	}
	
	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}
	
	public String getLastIssueHash() {
		return lastIssueHash;
	}

	public void setLastIssueHash(String lastIssueHash) {
		this.lastIssueHash = lastIssueHash;
	}
	
	public int getCountNotOpened() {
		return countNotOpened;
	}

	public void setCountNotOpened(int countNotOpened) {
		this.countNotOpened = countNotOpened;
	}
	
	/**
	 * Boolean accessors drop the "is" of the field name: isBook/setBook, isFree/setFree and
	 * isOnlyShop/setOnlyShop.
	 */
	public boolean isBook() {
		return isBook;
	}

	public void setBook(boolean isBook) {
		this.isBook = isBook;
	}
	
	public Date getLastOpenedDate() {
		return lastOpenedDate;
	}

	public void setLastOpenedDate(Date lastOpenedDate) {
		this.lastOpenedDate = lastOpenedDate;
	}
	
	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}
	
	public int getLastOpenedPage() {
		return lastOpenedPage;
	}

	public void setLastOpenedPage(int lastOpenedPage) {
		this.lastOpenedPage = lastOpenedPage;
	}
	
	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	public boolean isOnlyShop() {
		return isOnlyShop;
	}

	public void setOnlyShop(boolean isOnlyShop) {
		this.isOnlyShop = isOnlyShop;
	}
	
	public long getAsyncKeyData() {
		return asyncKeyData;
	}

	public void setAsyncKeyData(long asyncKeyData) {
		this.asyncKeyData = asyncKeyData;
	}
	
	public String getMetaJson() {
		return metaJson;
	}

	public void setMetaJson(String metaJson) {
		this.metaJson = metaJson;
	}

}
