/*
 * Event object holding one language, set once in the constructor and read back through its getter;
 * it may be null.
 */
package com.garlano.magmanager.otto.events;

import com.garlano.magmanager.model.Language;

public class CurrentLanguageChangedByUserEvent {

	private Language newLanguage = null;
	
	public Language getNewLanguage() {
		return newLanguage;
	}

	public CurrentLanguageChangedByUserEvent(Language language) {
		newLanguage = language;
	}

	
}
