/*
 * PdfController posts it sticky: ed with a percent from 0 to 100.
 */
package com.maven.mavenflip.events;

public class EventDownloadUpdated {

    public String ed;
    public int percent;

    public EventDownloadUpdated(String ed, int percent) {
        this.ed = ed;
        this.percent = percent;
    }
}
