/*
 * Sends analytics events to Flurry for user actions on issues (buy, read, preview, download,
 * delete) and for subscription purchases. Callers get the shared instance from getSingleton and
 * call one track method per action. Each method turns its model object into a map with a title and
 * an identifier parameter, then logs it under a fixed event name. When
 * TargetSettingsUtils.FLURRY_API_KEY is null, every track call does nothing.
 */
package com.garlano.magmanager.tracking;

import com.garlano.magmanager.model.Issue;
import com.garlano.magmanager.model.Subscription;
import com.garlano.magmanager.util.TargetSettingsUtils;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class EventTracker {
    private static final String EVENT_BUY_KEY = "Issue/Buy";
    private static final String EVENT_READ_KEY = "Issue/Read";
    private static final String EVENT_PREVIEW_KEY = "Issue/Preview";
    private static final String EVENT_DOWNLOAD_KEY = "Issue/Download";
    private static final String EVENT_DELETE_KEY = "Issue/Delete";

    private static EventTracker singletonObject = null;

    /**
     * Creates the shared instance on the first call and returns it on later calls. The method is
     * synchronized so two threads calling at once cannot each build one.
     */
    public static synchronized EventTracker getSingleton()
    {
        if (singletonObject == null)
        {
            singletonObject = new EventTracker();
        }

        return singletonObject;
    }

    public void trackIssueBought (Issue issueTapped){
        // The same guard appears in every track method: with no key configured, the event is
        // skipped and no parameter map is built.
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_BUY_KEY, getLogParametersFromIssue(issueTapped));
    }

    public void trackIssueRead (Issue openedIssue){
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_READ_KEY, getLogParametersFromIssue(openedIssue));
    }

    public void trackIssuePreview(Issue issueTapped) {
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_PREVIEW_KEY, getLogParametersFromIssue(issueTapped));

    }

    public void trackIssueDownload(Issue issueTapped) {
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_DOWNLOAD_KEY, getLogParametersFromIssue(issueTapped));

    }

    public void trackIssueDelete(Issue issueTapped) {
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_DELETE_KEY, getLogParametersFromIssue(issueTapped));
    }

    /**
     * Builds a fresh map for each event with the keys title and identifier. String concatenation
     * turns the id into text, and a null issue throws a NullPointerException here.
     */
    private HashMap<String,String> getLogParametersFromIssue (Issue issueObject) {

        HashMap<String, String> issueParameters = new HashMap<String, String>();

        issueParameters.put("title", issueObject.getTitle());
        issueParameters.put("identifier", issueObject.getId() + "");

        return issueParameters;
    }

    public void trackSubscriptionBought(Subscription subscriptionBought) {
        // Logged under the same Issue/Buy event name as issue purchases, with the same two
        // parameter keys.
        if (TargetSettingsUtils.FLURRY_API_KEY != null)
            FlurryAgent.logEvent(EVENT_BUY_KEY, getLogParametersFromSubscription(subscriptionBought));
    }

    private Map<String, String> getLogParametersFromSubscription(Subscription subscriptionObject) {
        HashMap<String, String> subscriptionParameters = new HashMap<String, String>();

        subscriptionParameters.put("title", subscriptionObject.getTitle());
        subscriptionParameters.put("identifier", subscriptionObject.getId() + "");

        return subscriptionParameters;
    }
}
