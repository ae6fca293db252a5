/*
 * Holds the login web service answer: whether the user is logged in, username, token, email, nome,
 * tipo, a message, and the flip and gaz flags. getFromJson builds it from JSON with Gson, and the
 * constructors build it in code.
 */
package com.maven.mavenflip.model;

import com.google.gson.Gson;

public class LoginUser {

    /**
     * A boxed Boolean, so an answer without a logged field leaves it null, and a caller unboxing
     * it gets a NullPointerException. The constructors box their boolean argument, so an object
     * they build never has a null here.
     */
    private Boolean logged;
    private String username;
    private String token;
    private String email;
    private String nome;
    private String tipo;
    private String message;
    private boolean flip;
    private boolean gaz;

    public Boolean getLogged() {
        return logged;
    }

    public void setLogged(Boolean logged) {
        this.logged = logged;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public boolean isGaz() {
        return gaz;
    }

    public void setGaz(boolean gaz) {
        this.gaz = gaz;
    }

    /**
     * Gson uses this no-argument constructor, so fields absent from the JSON keep their Java
     * defaults.
     */
    public LoginUser() {
    }

    public LoginUser(boolean logged, String username, String token, String email, String nome, String tipo) {
        this.logged = logged;
        this.username = username;
        this.token = token;
        this.email = email;
        this.nome = nome;
        this.tipo = tipo;
    }

    public LoginUser(boolean logged, String username, String token, String email, String nome, String tipo, boolean flip, boolean gaz) {
        // Chains to the six-argument constructor, so both set the same six fields and message
        // stays null.
        this(logged, username, token, email, nome, tipo);
        this.flip = flip;
        this.gaz = gaz;
    }

    /**
     * Reads the login web service answer; text that is not a LoginUser object gives null.
     */
    public static LoginUser getFromJson(String json) {
        try {
            // Gson returns null for empty input and throws on malformed JSON; both cases end as
            // null here, so callers must check for null.
            return new Gson().fromJson(json, LoginUser.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
