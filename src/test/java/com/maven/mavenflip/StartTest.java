/*
 * Starts the content-server stub once, then runs the app's start path under Robolectric. One test
 * launches the app through LaunchApp, waits for the newsstand grid to fill, and compares its
 * publication codes with those read straight from the server's XML. The other builds
 * PosSplashActivity and checks that it starts NewsStandActivity and finishes.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import com.maven.mavenflip.model.Publish;
import com.maven.mavenflip.view.activity.NewsStandActivity;
import com.maven.mavenflip.view.activity.PosSplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The start: launcher -> post-splash -> the default build's newsstand, filled from the content server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        // Started once for the class, before either test opens a URL.
        stubs.server.ContentServer.start();
    }

    @Test
    public void launcherShowsTheServersPublicationsOnTheNewsstand() throws Exception {
        Activity shown = LaunchApp.launcher().get();
        assertTrue(shown.getClass().getName(), shown instanceof NewsStandActivity);

        AdapterView<?> publishs = shown.findViewById(R.id.gridPublishs);
        // The grid fills later, not at launch; polling stops after 20 seconds, and a grid still
        // empty then fails the isEmpty check instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (publishs.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            // Idling the main looper runs posted callbacks, and the short real sleep lets
            // background threads progress between idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < publishs.getAdapter().getCount(); i++)
            listed.add(((Publish) publishs.getAdapter().getItem(i)).getCd());
        assertFalse(listed.isEmpty());
        assertEquals(servedPublications(), listed);
    }

    @Test
    public void posSplashOpensTheNewsstandInTheDefaultBuild() {
        Activity posSplash = Robolectric.buildActivity(PosSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the banner's time, if any
        Intent next = shadowOf(posSplash).getNextStartedActivity();
        assertEquals(NewsStandActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(posSplash.isFinishing());
    }

    /** The publication codes (Revista cd) of the catalogue the app asks the server for. */
    private static Set<String> servedPublications() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // Picks the query: ep when that string is set, else cd when set, else service=banca; an
        // empty ep and a cd of "7" give "?cd=7".
        String url = c.getString(R.string.urlWebservicePublish) + (!c.getString(R.string.ep).isEmpty() ? "?ep=" + c.getString(R.string.ep)
                : !c.getString(R.string.cd).isEmpty() ? "?cd=" + c.getString(R.string.cd) : "?service=banca");
        Set<String> cds = new HashSet<>();
        // The \A delimiter makes next() return the whole stream as one token, and an empty body
        // gives no token, hence the empty-string fallback.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The reluctant [^>]*? finds cd anywhere inside a Revista start tag, so Edicao tags,
            // which also carry cd, are not counted.
            Matcher m = Pattern.compile("<Revista\\b[^>]*?\\bcd=\"([^\"]*)\"").matcher(s.hasNext() ? s.next() : "");
            while (m.find()) cds.add(m.group(1));
        }
        return cds;
    }
}
