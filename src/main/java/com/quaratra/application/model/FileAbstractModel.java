/*
 * Abstract base that gives file-like models a name and a root path, both null until set;
 * PrivateKeyMetadata extends it.
 */
package com.quaratra.application.model;

public abstract class FileAbstractModel {

    private String name;
    private String root_path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoot_path() {
        return root_path;
    }

    public void setRoot_path(String root_path) {
        this.root_path = root_path;
    }
}
