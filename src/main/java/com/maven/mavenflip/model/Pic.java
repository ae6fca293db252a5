/*
 * Serializable bean for one picture of a gallery. IssueParserHandler creates one for each "Foto"
 * element, fills only title and href, and adds it to the current gallery's picture list. The other
 * four fields keep 0 or null after that parse until something sets them.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * Serializable holds only while every field stays a primitive or a String, as all six are now; a
 * field of another type would have to be serializable too.
 */
public class Pic implements Serializable {

    private int dbId;
    private String title;
    private String href;
    private int idGallery;
    private String galleryTitle;
    private int nrPage;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIdGallery() {
        return idGallery;
    }

    public void setIdGallery(int idGallery) {
        this.idGallery = idGallery;
    }

    public String getGalleryTitle() {
        return galleryTitle;
    }

    public void setGalleryTitle(String galleryTitle) {
        this.galleryTitle = galleryTitle;
    }

    public int getNrPage() {
        return nrPage;
    }

    public void setNrPage(int nrPage) {
        this.nrPage = nrPage;
    }

}
