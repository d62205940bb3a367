/*
 * Describes one cloud account for display: its id, owner details, a folder and its storage figures
 * in bytes. The constructors set only the cloud id and, optionally, the folder; the other fields
 * stay null or zero until setters run.
 */
package com.quaratra.application.model;

import com.quaratra.utils.Utils;

public class CloudInfo {

    private String email;
    private int cloud;

    private String user_name;
    private String folder;
    /**
     * Capacity and usage are raw byte counts; getStringSpace converts both for display.
     */
    private long total_size;
    private long used_size;

    public CloudInfo() {
    }

    public CloudInfo(int cloud) {
        this.cloud = cloud;
    }

    public CloudInfo(int cloud, String folder) {
        this.cloud = cloud;
        this.folder = folder;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCloud() {
        return cloud;
    }

    public void setCloud(int cloud) {
        this.cloud = cloud;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getTotal_size() {
        return total_size;
    }

    public void setTotal_size(long total_size) {
        this.total_size = total_size;
    }

    public long getUsed_size() {
        return used_size;
    }

    public void setUsed_size(long used_size) {
        this.used_size = used_size;
    }

    /**
     * Builds text of the form "Used <used>Gb from <total>Gb", with each figure taken from
     * Utils.bytesToGb; before the setters run, both counts are zero.
     */
    public String getStringSpace() {
        return "Used " + Utils.bytesToGb(used_size) + "Gb from " + Utils.bytesToGb(total_size) + "Gb";
    }
}
