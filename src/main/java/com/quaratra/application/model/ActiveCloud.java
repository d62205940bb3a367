/*
 * Pairs an integer cloud id with an untyped client instance and an optional root folder. Identity
 * rests only on the id: equals and hashCode ignore the instance and the folder, so two objects for
 * the same cloud match in sets and maps even when their folders differ.
 */
package com.quaratra.application.model;

import com.quaratra.utils.Constants;

public class ActiveCloud {

    /**
     * Integer cloud id, and the only field that equals, hashCode and the name lookup in toString
     * use.
     */
    private int activeCloud;
    /**
     * Held as Object, so callers must cast it to the client type they expect for this cloud.
     */
    private Object cloudInstance;
    private String rootFolder;

    public ActiveCloud(int activeCloud) {
        this.activeCloud = activeCloud;
    }

    public ActiveCloud(int activeCloud, Object cloudInstance) {
        this.activeCloud = activeCloud;
        this.cloudInstance = cloudInstance;
    }

    public ActiveCloud(int activeCloud, Object cloudInstance, String rootFolder) {
        this.activeCloud = activeCloud;
        this.cloudInstance = cloudInstance;
        this.rootFolder = rootFolder;
    }

    public int getActiveCloud() {
        return activeCloud;
    }

    public void setActiveCloud(int activeCloud) {
        this.activeCloud = activeCloud;
    }

    public Object getCloudInstance() {
        return cloudInstance;
    }

    public void setCloudInstance(Object cloudInstance) {
        this.cloudInstance = cloudInstance;
    }

    public String getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActiveCloud that = (ActiveCloud) o;

        return activeCloud == that.activeCloud;

    }

    @Override
    public int hashCode() {
        return activeCloud;
    }

    @Override
    public String toString() {
        // Prints the cloud's name from Constants instead of the raw id, and leaves out the
        // instance.
        return "ActiveCloud{" +
                "" + Constants.getCloudName(activeCloud) +
                ", rootFolder='" + rootFolder + '\'' +
                '}';
    }
}
