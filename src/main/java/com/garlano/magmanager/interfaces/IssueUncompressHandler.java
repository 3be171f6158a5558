/*
 * Declares callbacks, keyed by issue id, for uncompression starting, finishing, failing, or being
 * refused because of congestion.
 */
package com.garlano.magmanager.interfaces;

/**
 * Callbacks for issue uncompress events
 */
public interface IssueUncompressHandler {
    void onUncompressStarted(long issueId);
    void onUncompressFinished(long issueId);
    void onUncompressFailed(long issueId);
    void onUncompressNotStartedDueToCongestion(long issueId);
}
