/*
 * Builds one User whose four registration fields should all pass and one whose four should all
 * fail, then checks each field's validator on its own against both.
 */
package com.quaratra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaratra.application.model.User;
import com.quaratra.utils.UserFieldValidatorKt;

import org.junit.Test;

/** The registration form's field rules. */
public class UserFieldValidatorTest {

    private User user(String email, String nick, String password, String mainPass) {
        return new User("device", email, nick, password, mainPass);
    }

    @Test
    public void registrationRules() {
        User good = user("ann@example.org", "ab-cd", "Passw0rd", "MainPass1");
        assertTrue(UserFieldValidatorKt.hasValidEmail(good));
        assertTrue(UserFieldValidatorKt.hasValidNickname(good));
        assertTrue(UserFieldValidatorKt.hasValidPassword(good));
        assertTrue(UserFieldValidatorKt.hasValidMainPassword(good));

        // Each bad value stays close to its good one: the email lacks the ".org" ending, the
        // nickname lacks the hyphen, the password has no capital and the main password no
        // lowercase letter.
        User bad = user("ann@example", "abcd", "password1", "MAINPASS1");
        assertFalse(UserFieldValidatorKt.hasValidEmail(bad));
        assertFalse(UserFieldValidatorKt.hasValidNickname(bad));
        assertFalse(UserFieldValidatorKt.hasValidPassword(bad));
        assertFalse(UserFieldValidatorKt.hasValidMainPassword(bad));
    }
}
