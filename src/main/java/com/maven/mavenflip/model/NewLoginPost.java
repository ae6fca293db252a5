/*
 * Carries the username and password of a login request as plain strings; the only constructor
 * takes both, and the setters can replace either one.
 */
package com.maven.mavenflip.model;

public class NewLoginPost {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public NewLoginPost(String username, String password) {
        this.username = username;
        this.password = password;
    }

}
