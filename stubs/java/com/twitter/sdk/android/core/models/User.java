// Stand-in for Twitter Kit's User model: the fields the app reads.
package com.twitter.sdk.android.core.models;

public class User {

    public String name;
    public String email;
    public String profileImageUrl;
}
