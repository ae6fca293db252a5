/*
 * Describes a sound hotspot on a page: an href, page id and number, an icon, and an integer box at
 * x, y with width and height. The box can be returned in source pixels through getRect, or as
 * fractions of the original page size through getRectPer.
 */
package com.maven.mavenflip.model;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

public class Sound implements Serializable {


    private int dbId;
    private String href;

    private int idPage;
    private int nrPage;

    private int x;
    private int y;

    private int width;
    private int height;

    private String icon;


    public String getHref ()
    {
        return href;
    }

    public void setHref (String href)
    {
        this.href = href;
    }


    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    /**
     * Right and bottom edges are x+width and y+height; e.g. x 10 and width 50 give left 10 and
     * right 60.
     */
    public Rect getRect(){

        return new Rect(x,y,x+width,y+height);
    }

    public RectF getRectF(int equalWidth, int widthPosition){

        return new RectF((x+widthPosition)/equalWidth,y/equalWidth,(x+widthPosition+width)/equalWidth,(y+height)/equalWidth);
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

    public int getNrPage() {
        return nrPage;
    }

    public void setNrPage(int nrPage) {
        this.nrPage = nrPage;
    }

    /**
     * Casts to float before dividing so the result keeps fractions; e.g. x 100 and width 200 on a
     * page 1000 wide give left 0.1 and right 0.3. A zero size argument yields infinite or NaN
     * edges rather than an exception.
     */
    public RectF getRectPer(int originalWidth, int originalHeight){

        return new RectF((float)x/originalWidth,(float)y/originalHeight,(float)(x+width)/originalWidth,(float)(y+height)/originalHeight);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
