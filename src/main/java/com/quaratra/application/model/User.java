/*
 * Mutable holder for an account's details during sign-up and login: email, nickname, passwords
 * with their repeat entries, two checkbox flags, a device id, and hashed, key and access strings.
 * Text fields typed by the user and the two flags start as empty strings and false, so reading
 * them before input returns a value instead of null. The device id, hashes, keys, user id and
 * access strings start as null. The constructors fill growing subsets: nickname and password
 * first, then device id, then main password, then email.
 */
package com.quaratra.application.model;

public class User {

    /**
     * Empty-string defaults keep these six text fields non-null until a constructor or setter
     * replaces them, though a setter may still store null.
     */
    private String email = "";
    private String nickName = "";
    private String password = "";
    private String repeatPassword = "";
    private String mainPass = "";
    private String repeatMainPassword = "";
    /**
     * Boxed Boolean starting at false; a setter can still store null, and unboxing that null would
     * throw NullPointerException.
     */
    private Boolean privacyCheckBox = false;
    private Boolean securityKeyCheckBox = false;
    /**
     * These fields have no default and stay null until set.
     */
    private String thisDeviceId;
    private String hashPass;
    private String privateKeyBase64;
    private String privateCryptKey;
    private String userId;

    /**
     * Two access-string forms, both null until set and, like the other secret fields, left out of
     * toString.
     */
    private String encryptAccessString;
    private String hashAccessString;

    public User() {
    }

    /**
     * Sets only nickname and password; the device id, hashes and keys remain null and the other
     * text fields remain empty.
     */
    public User(String nickName, String password) {
        this.nickName = nickName;
        this.password = password;
    }

    public User(String thisDeviceId, String nickName, String password) {
        this.thisDeviceId = thisDeviceId;
        this.nickName = nickName;
        this.password = password;
    }

    /**
     * Adds the main password to the three-argument form; the repeat entries stay empty.
     */
    public User(String thisDeviceId, String nickName, String password, String mainPass) {
        this.thisDeviceId = thisDeviceId;
        this.nickName = nickName;
        this.password = password;
        this.mainPass = mainPass;
    }

    /**
     * Only constructor that sets email; in the others it stays an empty string.
     */
    public User(String thisDeviceId, String email, String nickName, String password, String mainPass) {
        this.thisDeviceId = thisDeviceId;
        this.email = email;
        this.nickName = nickName;
        this.password = password;
        this.mainPass = mainPass;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRepeatPassword() {
        return repeatPassword;
    }

    public void setRepeatPassword(String repeatPassword) {
        this.repeatPassword = repeatPassword;
    }

    public String getRepeatMainPassword() {
        return repeatMainPassword;
    }

    public void setRepeatMainPassword(String repeatMainPassword) {
        this.repeatMainPassword = repeatMainPassword;
    }

    public Boolean getPrivacyCheckBox() {
        return privacyCheckBox;
    }

    public void setPrivacyCheckBox(Boolean privacyCheckBox) {
        this.privacyCheckBox = privacyCheckBox;
    }

    public Boolean getSecurityKeyCheckBox() {
        return securityKeyCheckBox;
    }

    public void setSecurityKeyCheckBox(Boolean securityKeyCheckBox) {
        this.securityKeyCheckBox = securityKeyCheckBox;
    }

    public String getMainPass() {
        return mainPass;
    }

    public void setMainPass(String mainPass) {
        this.mainPass = mainPass;
    }

    public String getThisDeviceId() {
        return thisDeviceId;
    }

    public void setThisDeviceId(String thisDeviceId) {
        this.thisDeviceId = thisDeviceId;
    }

    public String getHashPass() {
        return hashPass;
    }

    public void setHashPass(String hashPass) {
        this.hashPass = hashPass;
    }

    public String getPrivateKeyBase64() {
        return privateKeyBase64;
    }

    public void setPrivateKeyBase64(String privateKeyBase64) {
        this.privateKeyBase64 = privateKeyBase64;
    }

    public String getPrivateCryptKey() {
        return privateCryptKey;
    }

    public void setPrivateCryptKey(String privateCryptKey) {
        this.privateCryptKey = privateCryptKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEncryptAccessString() {
        return encryptAccessString;
    }

    public void setEncryptAccessString(String encryptAccessString) {
        this.encryptAccessString = encryptAccessString;
    }

    public String getHashAccessString() {
        return hashAccessString;
    }

    public void setHashAccessString(String hashAccessString) {
        this.hashAccessString = hashAccessString;
    }

    /**
     * Passwords, their hashes, the key material and the access strings are left out, so a logged
     * user shows no secret.
     */
    @Override
    public String toString() {
        return "User{" +
                "email='" + email + '\'' +
                ", nickName='" + nickName + '\'' +
                ", thisDeviceId='" + thisDeviceId + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
