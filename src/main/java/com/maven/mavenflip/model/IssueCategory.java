/*
 * Pairs one category id with one issue id; both start at 0, and the accessors keep the underscore
 * names.
 */
package com.maven.mavenflip.model;

public class IssueCategory {

    private int id_cat;
    private int id_issue;

    public int getId_cat() {
        return id_cat;
    }

    public void setId_cat(int id_cat) {
        this.id_cat = id_cat;
    }

    public int getId_issue() {
        return id_issue;
    }

    public void setId_issue(int id_issue) {
        this.id_issue = id_issue;
    }

}
