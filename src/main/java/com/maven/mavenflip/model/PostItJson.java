/*
 * Bean whose nine fields are all Strings, numeric-looking position and size values included, so
 * any parsing or validation falls to the code that reads them. Accessors only, with no defaults,
 * so any field never set stays null.
 */
package com.maven.mavenflip.model;

public class PostItJson {

    private String chave;
    private String device;
    private String pg;
    private String descricao;
    /**
     * top, left, height and width are kept as text here, unlike PostIt, which holds its position
     * as float and its size as int; moving values between the two needs a parse in one direction
     * and a format in the other.
     */
    private String top;
    private String left;
    private String height;
    private String width;
    private String tipo;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

}
