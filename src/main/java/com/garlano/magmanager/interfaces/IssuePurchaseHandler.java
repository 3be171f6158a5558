package com.garlano.magmanager.interfaces;

/**
 * Callbacks for the purchase result of an issue
 */
public interface IssuePurchaseHandler {
    /**
     * Each purchase outcome, success or a specific reason for failure, has its own callback.
     */
    void onIssueNotPurchasedDueToAPurchaseAlreadyInProgress(long issueId);
    void onIssueNotPurchasedDueToInvalidReponseKey(long issueId);
    void onIssueNotPurchasedDueToFailure(long issueId);
    void onIssuePurchased(long issueId);
    void onIssueNotPurchasedDueToUserOption(long issueId);
}
