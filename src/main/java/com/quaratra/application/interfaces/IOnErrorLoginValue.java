/*
 * One callback per form field, each given that field's value, with repeat variants for both
 * passwords.
 */
package com.quaratra.application.interfaces;

public interface IOnErrorLoginValue {

    void nicknameErrorValue(String nickname);
    void emailErrorValue(String email);
    void passwordErrorValue(String password);
    void passwordRepeatErrorValue(String password);

    void mainPasswordErrorValue(String mainPassword);
    void mainPasswordRepeatErrorValue(String mainPassword);
}
