package com.maven.common.push;

/**
 * What to do with the push that opened the app: its url, or otherwise its issue.
 */
public interface PushGCMOpenAction {
    void openUrl(String uriUrl);

    void otherwise();
}
