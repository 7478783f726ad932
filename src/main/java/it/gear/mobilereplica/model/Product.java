/*
 * Holds one purchased product as a plain data object: catalogue fields such as titles, codes,
 * image and issue URLs, price text and category, details of its latest issue, and optional store
 * information and cover bytes. It has no logic; every setter stores the given value or reference
 * as is, so lists and arrays are shared with the caller. Its latest issue can also be carried in
 * full as an Issue through productDetails.
 */
package it.gear.mobilereplica.model;

import java.util.List;

/**
 * Rappresenta un prodotto acquistato con tutte le informazioni necessarie all'applicazione
 */
public final class Product {

	/**
	 * Free text; nothing here restricts its values.
	 */
	private String type;
	private String imageUrl;
	private String issuesUrl;
	private String productCode;
	private String productTitle;
	private String lastIssueYear;
	/**
	 * Kept as text; lastIssueDateUtc is a separate long defaulting to 0, and nothing here keeps
	 * the two in step.
	 */
	private String lastIssueDate;
	private String lastIssueTitle;
	private String lastIssueNumber;
	private long lastIssueDateUtc;
	private String status;
	/**
	 * Stored by reference and null until set, so callers iterating it must handle null.
	 */
	private List<StoreInfo> storeInfos;
	/**
	 * False until set; nothing here derives it from productDetails or cover.
	 */
	private boolean downloaded;
	/**
	 * A full Issue object attached to the product, null until set.
	 */
	private Issue productDetails;
	private String storeTitle;
	/**
	 * Bytes shared with whoever set them; getCover returns the same array.
	 */
	private byte[] cover;
	/**
	 * Held as a string, so no numeric price is kept here.
	 */
	private String priceToShow;
	private String category;
	/**
	 * Defaults to 0; it is a stored count, not computed from any list held here.
	 */
	private int issuesCount;
	private String description;
	/**
	 * Kept as received; this class does not compare it with the Issue's own lastIssueHash.
	 */
	private String lastIssueHash;
	/**
	 * Boxed Integer, unlike Issue's boolean only-shop flag: it can be null, so unboxing it without
	 * a check throws NullPointerException when unset.
	 */
	private Integer onlyShop;
	
	/**
	 * @return downloaded
	 */
	public boolean isDownloaded() {
		return downloaded;
	}
	
	/**
	 * @param downloaded downloaded
	 */
	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}
	
	/**
	 * @return productDetails
	 */
	public Issue getProductDetails() {
		return productDetails;
	}
	
	/**
	 * @param productDetails productDetails
	 */
	public void setProductDetails(Issue productDetails) {
		this.productDetails = productDetails;
	}

	/**
	 * @return type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl imageUrl
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return issuesUrl
	 */
	public String getIssuesUrl() {
		return issuesUrl;
	}

	/**
	 * @param issuesUrl issuesUrl
	 */
	public void setIssuesUrl(String issuesUrl) {
		this.issuesUrl = issuesUrl;
	}

	/**
	 * @return productCode
	 */
	public String getProductCode() {
		return productCode;
	}

	/**
	 * @param productCode productCode
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	/**
	 * @return productTitle
	 */
	public String getProductTitle() {
		return productTitle;
	}

	/**
	 * @param productTitle productTitle
	 */
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	/**
	 * @return lastIssueYear
	 */
	public String getLastIssueYear() {
		return lastIssueYear;
	}

	/**
	 * @param lastIssueYear lastIssueYear
	 */
	public void setLastIssueYear(String lastIssueYear) {
		this.lastIssueYear = lastIssueYear;
	}

	/**
	 * @return lastIssueDate
	 */
	public String getLastIssueDate() {
		return lastIssueDate;
	}

	/**
	 * @param lastIssueDate lastIssueDate
	 */
	public void setLastIssueDate(String lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	/**
	 * @return lastIssueTitle
	 */
	public String getLastIssueTitle() {
		return lastIssueTitle;
	}

	/**
	 * @param lastIssueTitle lastIssueTitle
	 */
	public void setLastIssueTitle(String lastIssueTitle) {
		this.lastIssueTitle = lastIssueTitle;
	}

	/**
	 * @return lastIssueNumber
	 */
	public String getLastIssueNumber() {
		return lastIssueNumber;
	}

	/**
	 * @param lastIssueNumber lastIssueNumber
	 */
	public void setLastIssueNumber(String lastIssueNumber) {
		this.lastIssueNumber = lastIssueNumber;
	}
	
	/**
	 * @return lastIssueDateUtc
	 */
	public long getLastIssueDateUtc() {
		return lastIssueDateUtc;
	}

	/**
	 * @param lastIssueDateUtc lastIssueDateUtc
	 */
	public void setLastIssueDateUtc(long lastIssueDateUtc) {
		this.lastIssueDateUtc = lastIssueDateUtc;
	}

	/**
	 * @return status
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * @param status status
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * @return storeInfos
	 */
	public List<StoreInfo> getStoreInfos() {
		return storeInfos;
	}
	
	/**
	 * @param storeInfos storeInfos
	 */
	public void setStoreInfos(List<StoreInfo> storeInfos) {
		this.storeInfos = storeInfos;
	}

	public String getStoreTitle() {
		return storeTitle;
	}

	public void setStoreTitle(String storeTitle) {
		this.storeTitle = storeTitle;
	}

	public byte[] getCover() {
		return cover;
	}

	public void setCover(byte[] cover) {
		this.cover = cover;
	}

	public String getPriceToShow() {
		return priceToShow;
	}

	public void setPriceToShow(String priceToShow) {
		this.priceToShow = priceToShow;
	}

	/**
	 * @return category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category category
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	
	public int getIssuesCount() {
		return issuesCount;
	}

	public void setIssuesCount(int issuesCount) {
		this.issuesCount = issuesCount;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getLastIssueHash() {
		return lastIssueHash;
	}

	public void setLastIssueHash(String lastIssueHash) {
		this.lastIssueHash = lastIssueHash;
	}
	
	public Integer getOnlyShop() {
		return onlyShop;
	}

	public void setOnlyShop(Integer onlyShop) {
		this.onlyShop = onlyShop;
	}

}
