/*
 * Holds one issue's catalogue data together with its purchase state (itemStatus, inherited from
 * PurchasableItem) and its local document state, and answers UI questions by combining the two.
 * The full constructor normalises the SKU and, unless the issue is a pack, also stores the
 * document, sample and AR fields. Status setters only assign values; each predicate reads the
 * current fields, so its result changes as download and purchase states are updated.
 */
package com.garlano.magmanager.model;

import com.garlano.magmanager.util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Issue extends PurchasableItem {
	private long id;
	private String name;
	private String title;
	private String cover;
	private String document;
	private Date publicationDate;
	private String itemSKU;
	private DocumentStatus documentStatus = DocumentStatus.UNAVAILABLE;
	/**
	 * Starts at -1 until a progress value is set.
	 */
	private int downloadProgress = -1;
	private String previewCover;
	private String previewText;
	private List<String> categoriesIdentifiers;
	private Sample sample;
	private Pack pack;
	private String fileType;

	private String arXML;
	private String arDat;
	private String arRefImg;
	private String arDescription;
	
	public Issue() {
	}

	public Issue(long id) {
		this.id = id;
	}
	
	public Issue(long id, String name, String title, String cover,
			String document, Date publicationDate, String sku,
			String previewText, String previewCover, List<String> categoriesIdentifiers,
			Sample sample, Pack pack,
			String arXML, String arDat, String arRefImg, String arDescription) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.cover = cover;
		this.publicationDate = publicationDate;
		// The text "null" means no SKU; any other SKU is lower-cased with Locale.US so the result
		// does not depend on the device locale.
		this.itemSKU = sku.equals("null") ? null : sku.toLowerCase(Locale.US);
		this.previewText = previewText;
		this.previewCover = previewCover;
		this.pack = pack;
		this.categoriesIdentifiers = categoriesIdentifiers;
		
		// Packs carry no document, sample or AR data of their own
		if (!isPack()) {
			this.document = document;
			this.fileType = StringUtils.getFileTypeFromFileURIAsString(this.document);
			this.sample = sample;

			this.arDat = arDat;
			this.arDescription = arDescription;
			this.arRefImg = arRefImg;
			this.arXML = arXML;
		}
	}

	public Long getId() {
		return id;
	}

	/**
	 * The argument is unboxed, so a null argument throws NullPointerException.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public Date getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(Date publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getSKU() {
		return this.itemSKU;
	}

	public String getPreviewText() {
		return previewText;
	}

	public void setPreviewText(String previewText) {
		this.previewText = previewText;
	}

	public String getPreviewCover() {
		return previewCover;
	}

	public void setPreviewCover(String previewCover) {
		this.previewCover = previewCover;
	}

	@Override
	public ItemStatus getItemStatus() {
		return itemStatus;
	}

	public DocumentStatus getDocumentStatus() {
		return documentStatus;
	}

	@Override
	public void setItemStatus(ItemStatus itemStatus) {
		this.itemStatus = itemStatus;
	}

	public void setDocumentStatus(DocumentStatus documentStatus) {
		this.documentStatus = documentStatus;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public String getFileType() {
		return fileType;
	}

	public List<String> getCategoriesIdentifiers() {
		return categoriesIdentifiers;
	}

	public Sample getSample() {
		return sample;
	}

	@Override
	public boolean isPaid() {
		// Any non-empty SKU makes the issue paid; a null or "" SKU makes it free.
		return itemSKU != null && itemSKU.compareTo("") != 0;
	}

	@Override
	public boolean isFree() {
		return !isPaid();
	}

	public boolean isAvailableToConsume() {
		// True when the issue is bought, or while it is still LOADING if its document is already
		// queued, downloading, paused or ready.
		return itemStatus == ItemStatus.BOUGHT
				|| (itemStatus == ItemStatus.LOADING
				&& (documentStatus == DocumentStatus.READY
				|| documentStatus == DocumentStatus.DOWNLOADING
				|| documentStatus == DocumentStatus.PAUSED
				|| documentStatus == DocumentStatus.QUEUED));
	}

	public boolean isReadyToBeRead() {
		return documentStatus == DocumentStatus.READY;
	}

	@Override
	public boolean isPriceReady() {
		// The price is ready once itemStatus has left LOADING, whatever state it moved to.
		return itemStatus != ItemStatus.LOADING;
	}
	
	@Override
	public boolean isPriceAvaible() {
		return itemStatus == ItemStatus.AVAILABLE_TO_BUY;
	}
	
	public boolean canBeDeleted() {
		return documentStatus == DocumentStatus.READY
				|| documentStatus == DocumentStatus.PAUSED
				|| documentStatus == DocumentStatus.COMPRESSED;
	}
	
	public boolean isAvailableToDownloadActions() {
		// A free or bought issue may start a download from AVAILABLE; an ongoing or paused
		// download qualifies regardless of purchase, so a paid, unbought issue in AVAILABLE gives
		// false.
		return (documentStatus == DocumentStatus.AVAILABLE &&
					(isFree() || itemStatus == ItemStatus.BOUGHT))
				|| documentStatus == DocumentStatus.DOWNLOADING
				|| documentStatus == DocumentStatus.PAUSED;
	}
	
	/**
	 * Covers every state from queued through uncompressing plus READY, but not COMPRESSED or
	 * AVAILABLE.
	 */
	public boolean isCurrentlyBeingDownloadedExtractedOrExists() {
		return documentStatus == DocumentStatus.READY
				|| documentStatus == DocumentStatus.DOWNLOADING
				|| documentStatus == DocumentStatus.PAUSED
				|| documentStatus == DocumentStatus.QUEUED
				|| documentStatus == DocumentStatus.UNCOMPRESSING;
	}
	
	public boolean belongsToCategory(Category category) {
		// A null or default category matches every issue; otherwise the issue's identifiers are
		// searched linearly for an equal one.
		if (category == null || category.isDefault())
			return true;
		else
			for (String categoryIdentifier : categoriesIdentifiers) {
				if (categoryIdentifier.equals(category.getIdentifier()))
					return true;
			}
		return false;
	}

	public boolean isSampleAvailable() {
		return sample != null;
	}

	public boolean isPack() {
		// Needs both a Pack object and a true isPackAvailable.
		return pack != null && pack.isPackAvailable();
	}

	public Pack getPack() {
		return pack;
	}

	@Override
	public String getItemSKU() {
		return itemSKU;
	}

	public String getArXML() {
		return arXML;
	}

	public String getArDat() {
		return arDat;
	}

	public String getArRefImg() {
		return arRefImg;
	}

	public String getArDescription() {
		return arDescription;
	}

	public boolean isUnlockableThroughAR() {
		// Requires the dat, reference image and XML values; arDescription is not checked.
		return  getArDat() != null  &&
				getArRefImg() != null &&
				getArXML() != null;

	}
}
