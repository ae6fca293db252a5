// Stand-in for Twitter Kit's SessionManager: no sign-in succeeds here, so there is no active session.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    public T getActiveSession() {
        return null;
    }

    public void clearActiveSession() {
    }
}
