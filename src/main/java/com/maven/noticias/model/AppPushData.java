/*
 * Pairs a chave string with a message string; both stay null until their setters run, and nothing
 * here checks either value.
 */
package com.maven.noticias.model;

public class AppPushData {

    private String chave;
    private String message;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
