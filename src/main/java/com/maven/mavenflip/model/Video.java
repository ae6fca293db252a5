/*
 * Describes a video hotspot on a page: href, label, icon, online flag, page id and number, and an
 * integer box at x, y with width and height. The box is exposed in pixels or as fractions of the
 * page size, and getVideo_id derives a video code from the href rather than returning the video_id
 * field.
 */
package com.maven.mavenflip.model;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.Serializable;

public class Video implements Serializable {


    private int dbId;
    private String href;

    private int idPage;
    private int nrPage;
    private String label;

    private int x;
    private int y;

    private int width;
    private int height;


    private int online;

    private String video_id;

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

    /**
     * Edges are x+width and y+height; e.g. x 20, y 30, width 100 and height 40 give the box 20,
     * 30, 120, 70.
     */
    public Rect getRect(){

        return new Rect(x,y,x+width,y+height);
    }

    public RectF getRectF(int equalWidth, int widthPosition){

        return new RectF((x+widthPosition)/equalWidth,y/equalWidth,(x+widthPosition+width)/equalWidth,(y+height)/equalWidth);
    }

    /**
     * Float division; e.g. y 250 and height 250 on a page 1000 high give top 0.25 and bottom 0.5.
     */
    public RectF getRectPer(int originalWidth, int originalHeight){

        return new RectF((float)x/originalWidth,(float)y/originalHeight,(float)(x+width)/originalWidth,(float)(y+height)/originalHeight);
    }


    public String getHref (){

        return href;
    }

    public void setHref (String href)
    {
        this.href = href;
    }
    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public int getNrPage() { return nrPage; }

    public void setNrPage(int nrPage) { this.nrPage = nrPage; }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }


    /**
     * Takes the piece after the first v= (up to any later v=) and cuts it at the first ampersand;
     * e.g. watch?v=abc&t=5 gives abc, and an href without v= gives an empty string.
     */
    public String getVideo_id() {


        String codigo = "";

        if(href.contains("v=")) {
            codigo = href.split("v=")[1];
            int ampersandPosition = codigo.indexOf('&');
            if (ampersandPosition != -1) {
                codigo = codigo.substring(0, ampersandPosition);
            }
        }

        return codigo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
