package com.maven.mavenflip.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps the Spotify session token the main screen receives, and opens an episode outside the app
 * (the Spotify app, or the browser where it is not installed).
 */
public class SpotifyUtil {

    public static final SpotifyUtil instance = new SpotifyUtil();

    private String accessToken;

    public static SpotifyUtil getInstance() {
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void openExternal(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
