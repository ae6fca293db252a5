/*
 * Describes one link area on a page: its rectangle, page id, href, type and icon. getRectF turns
 * the rectangle into a RectF in the caller's scale.
 */
package com.maven.mavenflip.model;

import android.graphics.RectF;
import java.io.Serializable;

/**
 * Serializable because Page keeps a list of links and is itself Serializable.
 */
public class Link implements Serializable {

    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * href is stored exactly as given; nothing here checks that it is a url.
     */
    private String href;
    private int idPage;
    private String type;
    private String icon;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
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

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Same rule as Sound.getRectF: integer division before the conversion to float.
     */
    public RectF getRectF(int equalWidth, int widthPosition){

        // With x=50, y=25, width=100, height=60, widthPosition=500 and equalWidth=50 this gives
        // (11, 0, 13, 1), from 550/50, 25/50, 650/50 and 85/50, each cut to a whole number.
        return new RectF((x+widthPosition)/equalWidth,y/equalWidth,(x+widthPosition+width)/equalWidth,(y+height)/equalWidth);
    }

}
