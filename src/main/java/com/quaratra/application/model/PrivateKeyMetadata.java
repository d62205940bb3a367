/*
 * File model that holds a private key as a list of origin and duplicate block pairs, along with
 * its checksum and a public key; the name and root path come from FileAbstractModel.
 */
package com.quaratra.application.model;

import java.util.List;

public class PrivateKeyMetadata extends FileAbstractModel {

    private List<BlockContainer> private_key;

    /**
     * Marked transient, so serializers that honour the modifier leave the local path out.
     */
    private transient String path;
    private String private_key_checksum;
    private String publicKey;

    public PrivateKeyMetadata() {
    }

    public List<BlockContainer> getPrivate_key() {
        return private_key;
    }

    public void setPrivate_key(List<BlockContainer> private_key) {
        this.private_key = private_key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPrivate_key_checksum() {
        return private_key_checksum;
    }

    public void setPrivate_key_checksum(String private_key_checksum) {
        this.private_key_checksum = private_key_checksum;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
