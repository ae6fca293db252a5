// Stand-in for Twitter Kit's Result: the data of a successful call (none succeeds here).
package com.twitter.sdk.android.core;

public class Result<T> {

    public T data;
}
