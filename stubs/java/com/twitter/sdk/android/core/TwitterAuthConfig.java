// Stand-in for Twitter Kit's TwitterAuthConfig: the app's key and secret (unused: sign-in is not available here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
