/*
 * Bean for one text block on a page: an int box, the ints px, py, pagew and pageh, the page id,
 * the text and a database id. Every numeric field is an int passed through without conversion or
 * checks, so the scale these values share is set by whoever fills them. Unset numbers read 0 and
 * unset text reads null.
 */
package com.maven.mavenflip.model;

public class TextItem {

    /**
     * dbId stays 0 until set, so a 0 here cannot be told apart from an item that was never stored.
     */
    private int dbId;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * px and py are separate fields from x and y; nothing in this class relates the two pairs.
     */
    private int px;
    private int py;
    private int pagew;
    private int pageh;
    private int idPage;
    private String text;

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

    public int getPx() {
        return px;
    }

    public void setPx(int px) {
        this.px = px;
    }

    public int getPy() {
        return py;
    }

    public void setPy(int py) {
        this.py = py;
    }

    public int getPagew() {
        return pagew;
    }

    public void setPagew(int pagew) {
        this.pagew = pagew;
    }

    public int getPageh() {
        return pageh;
    }

    public void setPageh(int pageh) {
        this.pageh = pageh;
    }

    public int getIdPage() {
        return idPage;
    }

    public void setIdPage(int idPage) {
        this.idPage = idPage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
