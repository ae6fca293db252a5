/*
 * Bean for one video entry with uri, title and category, all strings; the category is held as
 * text, not as a VideotecaCategory id.
 */
package com.maven.mavenflip.model;

public class Videoteca {

    private String uri;
    private String title;
    private String category;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
