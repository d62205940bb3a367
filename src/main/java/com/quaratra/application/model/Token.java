package com.quaratra.application.model;

/**
 * An access token of one cloud (cloud_id; 666 is the QuaraTra server), as kept in the tokens
 * table. expires_time is absolute, in epoch milliseconds.
 */
public class Token {

    private int id;
    private int cloud_id;
    private String access_token;
    private long expires_time;
    private String refresh_token;

    public Token() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(int cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public long getExpires_time() {
        return expires_time;
    }

    public void setExpires_time(long expires_time) {
        this.expires_time = expires_time;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
