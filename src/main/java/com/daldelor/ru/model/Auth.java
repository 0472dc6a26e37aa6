/*
 * Holds one reply's fields as strings filled through setters; every field is null until set, so
 * readers must allow null for anything the reply lacked. Each field except id has a getter.
 */
package com.daldelor.ru.model;

/**
 * Holds one reply of the login or registration call. Registration also fills registered.
 */
public class Auth {
    private String id;
    private String session;
    /**
     * Kept as text without any check, so whatever string the reply carried is stored as it is.
     */
    private String authorize;
    private String registered;
    private String errorMessage;


    public void setId(String id) {
        this.id = id;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getAuthorize() {
        return authorize;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public String getRegistered() {
        return registered;
    }

    public void setRegistered(String registered) {
        this.registered = registered;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
