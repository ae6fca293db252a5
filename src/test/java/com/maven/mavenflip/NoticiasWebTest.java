package com.maven.mavenflip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.maven.noticias.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The news app as one web page (onlyWeb set): runs in the noticiasweb build (README). */
@RunWith(RobolectricTestRunner.class)
public class NoticiasWebTest {

    @BeforeClass
    public static void server() {
        stubs.server.ContentServer.start();
    }

    @Test
    public void launcherOpensTheOnlyWebPageInTheWebView() throws Exception {
        Activity shown = LaunchApp.launcher().get();
        assertEquals(WebViewActivity.class, shown.getClass());
        assertEquals(shown.getString(R.string.onlyWeb),
                shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
