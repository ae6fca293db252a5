/*
 * Pairs a user record with a latitude and longitude; the outer class and both nested ones expose
 * setters only, so values set here are not read back through its own methods.
 */
package com.maven.noticias.model;

public class RegisterLocation {

    /**
     * Typed as the nested RegisterLocation.User, which shadows the package's top-level User, so a
     * model User can't be passed to setUser and its fields must be copied over one by one.
     */
    private User user;
    private UserLocation userLocation;

    public void setUser(User user) {
        this.user = user;
    }

    public void setUserLocation(UserLocation userLocation) {
        this.userLocation = userLocation;
    }

    public static class User {
        private String id;
        private String deviceKey;
        private String cid;
        private String regDate;
        private String updDate;
        private String lastIp;
        private String dateDeleted;

        public void setId(String id) {
            this.id = id;
        }

        public void setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public void setRegDate(String regDate) {
            this.regDate = regDate;
        }

        public void setUpdDate(String updDate) {
            this.updDate = updDate;
        }

        public void setLastIp(String lastIp) {
            this.lastIp = lastIp;
        }

        public void setDateDeleted(String dateDeleted) {
            this.dateDeleted = dateDeleted;
        }
    }

    public static class UserLocation {
        /**
         * Boxed Double, so an unset coordinate stays null rather than 0.0, and the setters accept
         * null.
         */
        private Double latitude;
        private Double longitude;

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }
    }
}
