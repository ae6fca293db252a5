/*
 * Holds one top-level User of this package, null until set.
 */
package com.maven.noticias.model;

public class RegisterDeviceResponse {

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
