/*
 * Read-only triple of a device id, a password hash and a nickname hash, all fixed at construction.
 */
package com.quaratra.application.model;

public class VerifiedUser {

    private String hashPass;
    private String userDeviceId;
    private String hashNickName;

    /**
     * Takes the device id first, unlike the field order; getThisDeviceId returns it.
     */
    public VerifiedUser(String userDeviceId, String hashPass, String hashNickName) {
        this.hashPass = hashPass;
        this.userDeviceId = userDeviceId;
        this.hashNickName = hashNickName;
    }

    public String getThisDeviceId() {
        return userDeviceId;
    }

    public String getHashPass() {
        return hashPass;
    }

    public String getHashNickName() {
        return hashNickName;
    }
}
