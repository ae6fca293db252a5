/*
 * Holds one id, name and value triple.
 */
package com.maven.noticias.model;

public class Labels {

    private int id;
    private String name;
    private String value;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Joins name and value with "=", e.g. name "lang" and value "pt" give "lang=pt"; a null field
     * prints as "null".
     */
    @Override
    public String toString() {
        return name + "=" + value;
    }

}
