/*
 * Every value is fixed by the constructor, and there are no setters. The SKU goes into the
 * inherited itemSKU field.
 */
package com.garlano.magmanager.model;

/**
 * A subscription the catalog offers: its title, id, duration (days) and SKU; price and status
 * come from the purchase layer.
 */
public class Subscription extends PurchasableItem {
	/**
	 * Boxed, so it can be null.
	 */
	private Long id;
	private String title;
	/**
	 * Null when the catalog gives none; such subscriptions sort last.
	 */
	private Integer duration;

	public Subscription(Long id, String title, Integer duration, String sku) {
		this.id = id;
		this.title = title;
		this.duration = duration;
		this.itemSKU = sku;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Integer getDuration() {
		return duration;
	}
}
