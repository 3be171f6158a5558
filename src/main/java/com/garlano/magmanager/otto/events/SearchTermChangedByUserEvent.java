/*
 * Event holding one search term string, fixed at construction and possibly null.
 */
package com.garlano.magmanager.otto.events;

public class SearchTermChangedByUserEvent {
	
	private String searchTerm = null;
	
	public String getSearchTerm() {
		return searchTerm;
	}

	public SearchTermChangedByUserEvent(String _newTerm) {
		searchTerm = _newTerm;
	}

}
