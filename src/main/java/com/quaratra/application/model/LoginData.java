package com.quaratra.application.model;

/**
 * The nickname and password kept, encrypted with the fingerprint key, for the fingerprint sign-in.
 */
public class LoginData {

    private String login;
    private String password;

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
