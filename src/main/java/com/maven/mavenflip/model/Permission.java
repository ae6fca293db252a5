/*
 * Bean holding a single string, ed, read and written through its one getter and setter.
 */
package com.maven.mavenflip.model;

public class Permission {

    private String ed;

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

}
