/*
 * Declares callbacks for taps on an issue's cover, sample, action, unlock and unlock-by-code
 * controls, each passing that Issue.
 */
package com.garlano.magmanager.interfaces;

import com.garlano.magmanager.model.Issue;

public interface IssueUIHandler {
	void onIssueCoverClickedForIssue(Issue issue);
	void onSampleClickedForIssue(Issue issue);
	void onIssueActionClickedForIssue(Issue issue);
    void onUnlockClickedForIssue(Issue issue);
    void onUnlockByCodeClickedForIssue(Issue issue);
}
