/*
 * Holds one banner's size, link, type, source, media, place and HTML, plus the ids of the page,
 * publication and issue it belongs to. Each accessor reads or writes one field with no check or
 * conversion.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * Serializable because a Page, itself Serializable, keeps a list of banners, and serializing a
 * Page reaches every banner in it.
 */
public class Banner implements Serializable {

    /**
     * Ints start at 0 and strings at null until a setter runs, so a banner that is never filled in
     * reports zero size and no source.
     */
    private int dbId;
    private int width;
    private int height;
    private String link;
    private String type;
    private String src;
    private String media;
    private String place;
    private String html;
    /**
     * The three id fields are set separately; nothing here checks that they agree.
     */
    private int idPage;
    private int idPublish;
    private int idIssue;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public int getIdPublish() {
        return idPublish;
    }

    public void setIdPublish(int idPublish) {
        this.idPublish = idPublish;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

}
