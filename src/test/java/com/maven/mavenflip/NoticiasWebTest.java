/*
 * Robolectric tests that start the app through LaunchApp.launcher and check which activity it
 * shows. The stub content server is started once for the class, before either test runs. The
 * second test drives the WebView's chrome client directly. It then answers the runtime permission
 * request the activity made, which should make the geolocation callback receive a grant.
 */
package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.maven.noticias.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The news app as one web page (onlyWeb set): runs in the noticiasweb build (README). */
@RunWith(RobolectricTestRunner.class)
public class NoticiasWebTest {

    @BeforeClass
    public static void server() {
        // Started once for the whole class, so both tests launch against the same running server.
        stubs.server.ContentServer.start();
    }

    @Test
    public void launcherOpensTheOnlyWebPageInTheWebView() throws Exception {
        Activity shown = LaunchApp.launcher().get();
        assertEquals(WebViewActivity.class, shown.getClass());
        assertEquals(shown.getString(R.string.onlyWeb),
                shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void thePagesLocationRequestIsAnsweredOnceTheReaderAllowsIt() throws Exception {
        Activity shown = LaunchApp.launcher().get();
        // A one-element array lets the lambda record the allow flag, since a lambda can only
        // capture effectively final locals.
        boolean[] allowed = {false};
        shadowOf((WebView) shown.findViewById(R.id.webview)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt(shown.getString(R.string.onlyWeb), (origin, allow, retain) -> allowed[0] = allow);
        // The prompt must have led to a runtime permission request; if none was made, asked is
        // null and the next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(shown).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Returns a grant with the same request code and permissions, as the system does after the
        // reader allows it; the callback should then have run with allow set to true.
        shown.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }
}
