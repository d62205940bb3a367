package com.quaratra.application.model;

/**
 * An entry of a cloud's own file listing (a work folder or an uploaded block). Gson also reads a
 * OneDrive upload answer into it, so the field names follow that answer's keys.
 */
public class Item {

    private int cloud;
    private String id;
    private String name;
    private String mimeType;
    private String modifiedDate;
    private String parent;
    private String downloadUrl;

    public Item() {
    }

    public void setCloud(int cloud) {
        this.cloud = cloud;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public String toString() {
        return "Item{cloud=" + cloud + ", id='" + id + "', name='" + name + "', mimeType='" + mimeType
                + "', modifiedDate='" + modifiedDate + "', parent='" + parent + "', downloadUrl='" + downloadUrl + "'}";
    }
}
