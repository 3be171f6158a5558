/*
 * Event holding one issue. Only the constructor calls the private setter, so the issue cannot
 * change after construction.
 */
package com.garlano.magmanager.otto.events;

import com.garlano.magmanager.model.Issue;

public class IssueBoughEvent {

	private Issue issueBought = null;

	public IssueBoughEvent(Issue boughtIssue) {
		setIssueBought(boughtIssue);
	}

	public Issue getIssueBought() {
		return issueBought;
	}

	private void setIssueBought(Issue issueBought) {
		this.issueBought = issueBought;
	}
}
