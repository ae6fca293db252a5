/*
 * Wraps one int, id_cat, set through the one-argument constructor or the setter; the no-argument
 * constructor leaves it 0.
 */
package com.maven.mavenflip.model;

public class RecursiveCategories {

    private int id_cat;

    public int getId_cat() {
        return id_cat;
    }

    public void setId_cat(int id_cat) {
        this.id_cat = id_cat;
    }

    public RecursiveCategories() {
    }

    public RecursiveCategories(int id_cat) {
        this.id_cat = id_cat;
    }

}
