// Stand-in for Twitter Kit's TwitterSession (a type only: no sign-in succeeds here).
package com.twitter.sdk.android.core;

public class TwitterSession {
}
