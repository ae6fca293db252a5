package com.maven.mavenflip.util;

/**
 * A screen showing a web page: told by its web view client when the page changes.
 */
public interface GenericWebInterface {

    boolean isHomeUrl();

    void onChangeUrl(String url);
}
