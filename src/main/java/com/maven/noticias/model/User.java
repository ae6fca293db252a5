/*
 * Holds a user record of seven strings: id, deviceKey, cid, three dates and lastIp, all null until
 * set. RegisterDeviceResponse holds one of these, while RegisterLocation declares its own nested
 * User with the same fields as a separate type.
 */
package com.maven.noticias.model;

public class User {

    /**
     * A String here, not a number.
     */
    private String id;
    private String deviceKey;
    private String cid;
    /**
     * regDate, updDate and dateDeleted are stored as text; nothing here parses or compares them.
     */
    private String regDate;
    private String updDate;
    private String lastIp;
    private String dateDeleted;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getUpdDate() {
        return updDate;
    }

    public void setUpdDate(String updDate) {
        this.updDate = updDate;
    }

    public String getLastIp() {
        return lastIp;
    }

    public void setLastIp(String lastIp) {
        this.lastIp = lastIp;
    }

    public String getDateDeleted() {
        return dateDeleted;
    }

    public void setDateDeleted(String dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

}
