/*
 * Serializable bean for a note placed on a page: its text, a float position, an int size, the id
 * of the page it belongs to, a database id and a string postid. Accessors pass values through with
 * no range or null checks, so the caller fixes the units and valid ranges.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

public class PostIt implements Serializable {

    private int dbId;
    private String text;
    /**
     * Position is float while width and height are int, so code filling this from text or from
     * another type must convert each to its own type.
     */
    private float x;
    private float y;
    private int width;
    private int height;
    private int idPage;
    private String postid;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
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

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

}
