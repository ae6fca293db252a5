/*
 * Wraps a user with a deviceKey and cid; it has setters only, so nothing here reads the values
 * back.
 */
package com.maven.noticias.model;

public class RegisterDevice {

    private User user;

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Nested type, separate from the package's top-level User class.
     */
    public static class User {
        private String deviceKey;
        private String cid;

        public void setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
    }
}
