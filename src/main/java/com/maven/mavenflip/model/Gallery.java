/*
 * Describes one gallery area on a page: its rectangle, page id, title, icon and the Pic list it
 * shows. getRectF scales the rectangle into a RectF.
 */
package com.maven.mavenflip.model;

import android.graphics.RectF;
import java.io.Serializable;
import java.util.ArrayList;

public class Gallery implements Serializable {

    private int dbId;
    private String title;
    private int x;
    private int y;
    private int width;
    private int height;
    private int idPage;
    private String icon;
    /**
     * Starts as an empty list, so getPics is non-null until setPics stores null; getPics hands
     * back the live list, not a copy.
     */
    private ArrayList<Pic> pics = new ArrayList<Pic>();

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

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ArrayList<Pic> getPics() {
        return pics;
    }

    public void setPics(ArrayList<Pic> pics) {
        this.pics = pics;
    }

    /**
     * Same rule as Sound.getRectF: integer division before the conversion to float.
     */
    public RectF getRectF(int equalWidth, int widthPosition){

        // With x=150, y=40, width=300, height=200, widthPosition=0 and equalWidth=100 this gives
        // (1, 0, 4, 2), the 1.5 and 0.4 being cut down. widthPosition shifts only the horizontal
        // edges, and an equalWidth of 0 throws ArithmeticException.
        return new RectF((x+widthPosition)/equalWidth,y/equalWidth,(x+widthPosition+width)/equalWidth,(y+height)/equalWidth);
    }

}
