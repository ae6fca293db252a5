/*
 * Bean tying a titled entry to a page: the page id, a page number and the issue id, plus its own
 * database id.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

/**
 * Serializable, and it holds only int and String fields, so every field goes into its serialized
 * form.
 */
public class Index implements Serializable {

    private int dbId;
    private String title;
    /**
     * pageId and numberPage are kept apart; nothing here checks that they match.
     */
    private int pageId;
    private int numberPage;
    private int idIssue;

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

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getNumberPage() {
        return numberPage;
    }

    public void setNumberPage(int numberPage) {
        this.numberPage = numberPage;
    }

    public int getIdIssue() {
        return idIssue;
    }

    public void setIdIssue(int idIssue) {
        this.idIssue = idIssue;
    }

}
