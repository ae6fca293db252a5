/*
 * Bean for one category: a database id, a category id, title, titleEn and titleEs, and image and
 * thumb urls, with accessors only.
 */
package com.maven.mavenflip.model;

public class Category {

    /**
     * dbId and categoryId are two separate ids, both 0 until set.
     */
    private int dbId;
    private int categoryId;
    private String title;
    private String image;
    private String thumb;
    /**
     * The three title fields are stored side by side; nothing in this class picks one of them.
     */
    private String titleEn;
    private String titleEs;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleEs() {
        return titleEs;
    }

    public void setTitleEs(String titleEs) {
        this.titleEs = titleEs;
    }

}
