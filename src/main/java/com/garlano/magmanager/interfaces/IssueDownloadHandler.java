/*
 * Declares callbacks that an implementer receives for each stage of an issue's download, each
 * identified by the issue's long id.
 */
package com.garlano.magmanager.interfaces;

/**
 * Callbacks for issue download events and progress
 */
public interface IssueDownloadHandler {
    void onDownloadQueued(long issueId);

    void onDownloadStarted(long issueId);

    void postDownloadProgress(int progress,long issueId);

    void onDownloadFinished(long issueId);

    void onDownloadFailed(long issueId);

    void onDownloadCancelled(long issueId);

    void onDownloadNotStartedDueToNoInternet(long issueId);
}
