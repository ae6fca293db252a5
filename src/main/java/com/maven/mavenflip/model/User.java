/*
 * Serializable bean for a signed-in user: a set of flat fields covering identity, token, last
 * login, type, avatar and status, plus a nested Usuario holding a similar set of values. The flat
 * fields can be set one by one or all at once through the eight-argument constructor. Usuario has
 * getters only, so no code in this class assigns its fields.
 */
package com.maven.mavenflip.model;

import java.io.Serializable;

public class User implements Serializable {

    private int id;
    private String name;
    private String email;
    private String token;
    private String lastLogin;
    private String type;
    private String avatar;
    private String status;
    /**
     * The nested Usuario is kept apart from the flat fields and nothing copies between them, so
     * the two can hold different values for the same user.
     */
    private Usuario usuario;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public User() {
    }

    /**
     * Parameter order runs from lastLogin to id, not in field order. Swapping any of the seven
     * adjacent String parameters still compiles, so positional calls must follow this order
     * exactly.
     */
    public User(String lastLogin, String avatar, String status, String type, String token, String email, String name, int id) {
        this.lastLogin = lastLogin;
        this.avatar = avatar;
        this.status = status;
        this.type = type;
        this.token = token;
        this.email = email;
        this.name = name;
        this.id = id;
    }

    /**
     * The user object of the JSON login answer (urlNewLogin).
     */
    public static class Usuario implements Serializable {
        /**
         * Usuario must stay Serializable because User holds it; otherwise serializing a User with
         * a non-null usuario would fail.
         */
        private int id;
        private String nome;
        private String email;
        private String token;
        private String tipo;
        private String foto;

        public int getId() {
            return id;
        }

        public String getNome() {
            return nome;
        }

        public String getEmail() {
            return email;
        }

        public String getToken() {
            return token;
        }

        public String getTipo() {
            return tipo;
        }

        public String getFoto() {
            return foto;
        }
    }

}
