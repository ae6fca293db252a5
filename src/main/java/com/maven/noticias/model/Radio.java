/*
 * Holds a single url string, null until setUrl is called.
 */
package com.maven.noticias.model;

public class Radio {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
