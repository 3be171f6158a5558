/*
 * The delete methods take no issue, so the host must keep the id given to setIssueIdBeingDeleted
 * until one of the two delete clicks arrives.
 */
package com.garlano.magmanager.interfaces;

import com.garlano.magmanager.model.Issue;

/**
 * What the store's fragments ask of the activity that hosts them.
 */
public interface MainActivityInterface {
    void previewIssue(Issue issueToPreview);
    void startReadingBookWithIssue(Issue issue, String languageString);
    void showBuyOrSubscribeFragmentForIssue(Issue issue);
    void showUnlockFragmentForIssue(Issue issue);
    void showUnlockByCodeFragmentForIssue(Issue issue);
    void showUnlockSuccedeedWebViewForIssue(Issue issue);
    void setIssueIdBeingDeleted(long id);
    void onClickDeleteIssue();
    void onClickNotDeleteIssue();
}
