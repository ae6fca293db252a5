/*
 * Each event is a fresh object. getInstance fixes the event, the add methods fill a property map
 * and return the same object for chaining, and registerEvent sends it. Nothing is sent unless the
 * enableKissmetrics resource is true. Before recording, a non-empty username is set as the
 * identity, and logoutKissMetrics clears it under the same switch.
 */
package com.maven.mavenflip.util;

import com.kissmetrics.sdk.KISSmetricsAPI;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.model.Index;
import com.maven.mavenflip.model.Issue;

import java.util.HashMap;

/**
 * Records the reader's events (cover seen, content seen, download, paywall, login, gallery) in
 * KISSmetrics, with the issue, index and page they concern, when R.bool.enableKissmetrics is set.
 */
public class KissmetricsUtil {

    public enum EVENTS {
        VISITOUCAPA, VISITOUCONTEUDO, VISITOUGALERIA, FEZDOWNLOAD, HITPAYWALL, REALIZOULOGIN
    }

    private final EVENTS event;
    private final MavenFlipApp app;
    /**
     * Calling an add method twice overwrites the earlier value under the same key.
     */
    private final HashMap<String, String> properties = new HashMap<String, String>();

    private KissmetricsUtil(EVENTS event, MavenFlipApp app) {
        this.event = event;
        this.app = app;
    }

    public static KissmetricsUtil getInstance(EVENTS event, MavenFlipApp app) {
        return new KissmetricsUtil(event, app);
    }

    /**
     * A null issue adds nothing; a non-null issue stores its ed and titulo even when they are
     * null.
     */
    public KissmetricsUtil addIssue(Issue issue) {
        if (issue != null) {
            properties.put("edicao", issue.getEd());
            properties.put("titulo", issue.getTitulo());
        }
        return this;
    }

    public KissmetricsUtil addIndex(Index index) {
        if (index != null && index.getTitle() != null)
            properties.put("indice", index.getTitle());
        return this;
    }

    public KissmetricsUtil addPage(Integer page) {
        if (page != null)
            properties.put("pagina", String.valueOf(page));
        return this;
    }

    /**
     * The resource check comes first, so with tracking off neither identify nor record runs.
     */
    public void registerEvent() {
        if (!app.getResources().getBoolean(R.bool.enableKissmetrics))
            return;
        String user = app.getUsername();
        if (user != null && !user.isEmpty())
            KISSmetricsAPI.sharedAPI().identify(user);
        // The enum constant's name is the recorded event name, e.g. HITPAYWALL.
        KISSmetricsAPI.sharedAPI().record(event.name(), properties);
    }

    public static void logoutKissMetrics() {
        if (MavenFlipApp.getAppContext().getResources().getBoolean(R.bool.enableKissmetrics))
            KISSmetricsAPI.sharedAPI().clearIdentity();
    }
}
