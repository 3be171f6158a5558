/*
 * Event object holding one category, set once in the constructor and read back through its getter;
 * it may be null.
 */
package com.garlano.magmanager.otto.events;

import com.garlano.magmanager.model.Category;

public class CurrentCategoryChangedByUserEvent {
	
	private Category newCategory = null;
	
	public CurrentCategoryChangedByUserEvent(Category category) {
		newCategory = category;
	}

	public Category getNewCategory() {
		return newCategory;
	}

}
