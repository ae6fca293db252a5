/*
 * Describes one drawer menu entry with display, color and layout values, and forms a tree through
 * subMenus, whose elements are DrawerItems in turn. The class only stores values: nothing in it
 * ties parentId to the list an item sits in, sorts items by order, or reads the color strings as
 * colors.
 */
package com.maven.noticias.model;

import java.util.ArrayList;

public class DrawerItem {

    private int id;
    private String name;
    /**
     * Stored as given; any sorting by this value is done by callers.
     */
    private int order;
    /**
     * Zero when unset, as with every int field here; an item can carry a parentId and also sit in
     * another item's subMenus without either being checked against the other.
     */
    private int parentId;
    private String description;
    private String type;
    private int productId;
    /**
     * Kept as text, not a boolean, so callers compare the string themselves.
     */
    private String active;
    private int languageId;
    private int layoutId;
    private String pageUrl;
    /**
     * color, bgcolor and iconcolor are raw strings; parsing them and handling null or malformed
     * values happens wherever they are used.
     */
    private String color;
    private String bgcolor;
    private String iconcolor;
    private String environment;
    private String appVertical;
    private String appHorizontal;
    private String iconeMenuapp;
    /**
     * Null when no list was set, so code walking the tree must handle null; recursion over it ends
     * only if no item appears below itself, since nothing here checks that.
     */
    private ArrayList<DrawerItem> subMenus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getIconcolor() {
        return iconcolor;
    }

    public void setIconcolor(String iconcolor) {
        this.iconcolor = iconcolor;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getAppVertical() {
        return appVertical;
    }

    public void setAppVertical(String appVertical) {
        this.appVertical = appVertical;
    }

    public String getAppHorizontal() {
        return appHorizontal;
    }

    public void setAppHorizontal(String appHorizontal) {
        this.appHorizontal = appHorizontal;
    }

    public String getIconeMenuapp() {
        return iconeMenuapp;
    }

    public void setIconeMenuapp(String iconeMenuapp) {
        this.iconeMenuapp = iconeMenuapp;
    }

    /**
     * Returns the stored list itself, so adding to it changes this item's children.
     */
    public ArrayList<DrawerItem> getSubMenus() {
        return subMenus;
    }

    public void setSubMenus(ArrayList<DrawerItem> subMenus) {
        this.subMenus = subMenus;
    }

    /**
     * Leaves every string and the subMenus list null and every int at zero.
     */
    public DrawerItem() {
    }

    /**
     * Sets only id and name; the rest keep their defaults, e.g. DrawerItem(3, "Home") has order 0
     * and subMenus null.
     */
    public DrawerItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

}
