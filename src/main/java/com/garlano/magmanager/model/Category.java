/*
 * Immutable category record; Issue.belongsToCategory treats a category whose isDefault is true as
 * matching every issue.
 */
package com.garlano.magmanager.model;

public class Category {
	private String identifier;
	private String name;
	private boolean isDefault;

	public Category(String identifier, String name, boolean isDefault) {
		this.identifier = identifier;
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
