/*
 * Event that bundles a language with a list of other languages and a list of categories, all set
 * once in the constructor. The lists are stored by reference, so later changes made by the sender
 * show through the getters.
 */
package com.garlano.magmanager.otto.events;

import com.garlano.magmanager.model.Category;
import com.garlano.magmanager.model.Language;

import java.util.List;

public class CurrentLanguageUpdatedEvent {
	
	private Language newLanguage;
	private List<Language> otherLanguages;
	private List<Category> languageCategories;

	public Language getNewLanguage() {
		return newLanguage;
	}

	public List<Language> getOtherLanguages() {
		return otherLanguages;
	}

	public List<Category> getLanguageCategories() {
		return languageCategories;
	}

	public CurrentLanguageUpdatedEvent(Language newLanguage, List<Language> otherLanguages,
									   List<Category> languageCategories) {
		this.newLanguage = newLanguage;
		this.otherLanguages = otherLanguages;
		this.languageCategories = languageCategories;
	}

}
