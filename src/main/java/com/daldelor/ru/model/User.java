/*
 * Holds the user reply's fields as strings set through setters, each null until set. authorize is
 * the only one with a getter; MainActivity starts LoginActivity unless it reads "yes".
 */
package com.daldelor.ru.model;

/**
 * Holds the user reply of ServicesApi.getUser.
 */
public class User {
    private String id;
    private String session;
    private String avatar;
    private String nick;
    private String description;
    private String authorize;
    private String version;


    public void setId(String id) {
        this.id = id;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when the reply set no value, which MainActivity treats like any value other than "yes".
     */
    public String getAuthorize() {
        return authorize;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
