package com.maven.noticias.model;

import java.io.Serializable;

public class NewsThumb implements Serializable {

    /**
     * A double, so an id such as 42 reads back as 42.0 when turned into text.
     */
    private double id;
    /**
     * Stored as text, not a boolean, so callers compare the string themselves.
     */
    private String active;
    /**
     * pathThumb and pathMedia are separate strings; a record can have either, both or neither set,
     * and nothing here falls back from one to the other.
     */
    private String pathThumb;
    private String pathMedia;
    private String creationDate;
    private String typePath;
    /**
     * Also a double; a size of 2048 prints as 2048.0, so callers needing a whole count must
     * convert it.
     */
    private double bytes;
    private String copyright;
    private String typeMedia;
    private String contentType;
    private String name;

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getPathThumb() {
        return pathThumb;
    }

    public void setPathThumb(String pathThumb) {
        this.pathThumb = pathThumb;
    }

    public String getPathMedia() {
        return pathMedia;
    }

    public void setPathMedia(String pathMedia) {
        this.pathMedia = pathMedia;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getTypePath() {
        return typePath;
    }

    public void setTypePath(String typePath) {
        this.typePath = typePath;
    }

    public double getBytes() {
        return bytes;
    }

    public void setBytes(double bytes) {
        this.bytes = bytes;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getTypeMedia() {
        return typeMedia;
    }

    public void setTypeMedia(String typeMedia) {
        this.typeMedia = typeMedia;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
