/*
 * Sends one Google Analytics event for a click on a page. The category holds the customer string
 * resource, the action is the given category, and the label joins the issue date, the page number
 * relative to app.actualIndex, and the given label. Any exception, from the issue lookup or from
 * the send, is logged and swallowed.
 */
package com.maven.mavenflip.util;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.model.Page;

public class AnalyticsUtil {
    /**
     * Method that register events on analytics
     */
    public static void registerAnalyticsEvent(Repository repository, MavenFlipApp app, Page page, String category, String labelEvent) {
        try {
            Issue i = repository.getIssue(page.getIdIssue());

            // Example label: page 12 with an actualIndex page number of 2 and the label "link"
            // gives "<date> - pag 10 - link".
            Tracker t = app.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);

            // Build and send an Event.
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Cliques " + app.getString(R.string.ga_costumer))
                    .setAction(category)
                    .setLabel(i.getDataFormatada() + " - pag " + (page.getPageNumber() - app.actualIndex.getNumberPage()) + " - " + labelEvent)
                    .build());

        } catch (Exception e) {
            Log.e("Analytics", "Erro ao atualizar analytics ", e);
        }
    }
}
