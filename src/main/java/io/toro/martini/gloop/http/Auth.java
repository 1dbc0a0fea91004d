package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopModel;

/**
 * The credentials that a request is sent with.
 */
public final class Auth {

    private final String username;
    private final String password;

    private Auth(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Reads {@code username} and {@code password}; a null model means no authentication, and gives null.
     */
    public static Auth fromModel(GloopModel model) {
        if (model == null) return null;
        return new Auth((String) model.getProperty("username"), (String) model.getProperty("password"));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
