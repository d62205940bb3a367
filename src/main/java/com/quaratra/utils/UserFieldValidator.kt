/*
 * Validates User fields with anchored regular expressions and equality checks, then combines them
 * into checks for each flow: registration steps, adding a device and re-access steps. Each pattern
 * is compiled again on every call.
 */
package com.quaratra.utils

import com.quaratra.application.model.User
import java.util.regex.Pattern

/**
 * Contains validation rules for the user model.
 */

fun User.hasValidEmail(): Boolean = Pattern
        .compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})\$")
        .matcher(email).find()

/**
 * The first character must be a letter, digit or underscore, followed by at least four more
 * characters, so "ab" fails and "a1234" passes.
 */
fun User.hasValidNickname(): Boolean = Pattern
        .compile("^[\\w\\d].{4,}\$")
        .matcher(nickName).find()

/**
 * Requires a digit, a lowercase and an uppercase letter and at least eight characters: "Passw0rd"
 * passes, while "password1" fails for lack of an uppercase letter.
 */
fun User.hasValidPassword(): Boolean = Pattern
        .compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}\$")
        .matcher(password).find()

fun User.hasValidMainPassword(): Boolean = Pattern
        .compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}\$")
        .matcher(mainPass).find()

fun User.hasActiveCheckBoxes(): Boolean = privacyCheckBox && securityKeyCheckBox

fun User.hasMatchValidPasswords(): Boolean = password == repeatPassword

fun User.hasMatchValidMainPasswords(): Boolean = mainPass == repeatMainPassword

fun User.isValidRegistrationStep1(): Boolean =
        hasValidEmail() && hasValidNickname() && hasValidPassword() && hasMatchValidPasswords()

/**
 * Repeats every step-one check, then adds the main password rules and both checkboxes.
 */
fun User.isValidRegistrationLastStep(): Boolean =
        hasValidEmail() && hasValidNickname() && hasValidPassword() && hasMatchValidPasswords() &&
                hasValidMainPassword() && hasMatchValidMainPasswords() && hasActiveCheckBoxes()

fun User.isValidAddDeviceValue(): Boolean =
        hasValidNickname() && hasValidPassword() && hasValidMainPassword()

fun User.isValidReAccessStep1(): Boolean =
        hasValidNickname() && hasValidPassword() && hasMatchValidPasswords()

fun User.isValidReAccessLastStep(): Boolean =
        hasValidNickname() && hasValidPassword() && hasMatchValidPasswords() && hasValidMainPassword()
