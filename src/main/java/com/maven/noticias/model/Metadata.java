/*
 * Holds one userId, key, value and datetime entry, all strings and all set together by the
 * constructor.
 */
package com.maven.noticias.model;

public class Metadata {

    private String userId;
    private String key;
    private String value;
    private String datetime;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    /**
     * The only constructor takes all four values, so each instance starts filled; nulls are
     * accepted as they are, and datetime is stored as text without parsing.
     */
    public Metadata(String userId, String key, String value, String datetime) {
        this.userId = userId;
        this.key = key;
        this.value = value;
        this.datetime = datetime;
    }

}
