/*
 * Holds a block's fields behind getters and setters. It is made Parcelable by writing its eight
 * fields in a fixed order in writeToParcel and reading them back in that same order in the private
 * Parcel constructor, and CREATOR is how Parcel readers rebuild it.
 */
package com.quaratra.application.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored copy of a file's block: its name (also the cache and cloud file name), the cloud it is
 * on, the object id and share link there, and where its bytes lie in the source file. Its field
 * names are the JSON keys sent to the server inside each BlockContainer.
 */
public class Block implements Parcelable {

    private String name;
    private String id;
    private int cloudId;
    private long offset;
    private long size;
    private String checkSum;
    private String shareUrl;
    private int status;

    public Block() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads must mirror writeToParcel exactly: name, id, cloudId, offset, size, checkSum,
     * shareUrl, status. A field added to only one side, or at a different position, shifts every
     * later read.
     */
    private Block(Parcel parcel) {
        name = parcel.readString();
        id = parcel.readString();
        cloudId = parcel.readInt();
        offset = parcel.readLong();
        size = parcel.readLong();
        checkSum = parcel.readString();
        shareUrl = parcel.readString();
        status = parcel.readInt();
    }

    @Override
    public int describeContents() {
        // 0, since no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeInt(cloudId);
        parcel.writeLong(offset);
        parcel.writeLong(size);
        parcel.writeString(checkSum);
        parcel.writeString(shareUrl);
        parcel.writeInt(status);
    }

    /**
     * Parcel looks up this public static field by name when reading typed lists of blocks.
     */
    public static final Parcelable.Creator<Block> CREATOR = new Parcelable.Creator<Block>() {
        @Override
        public Block createFromParcel(Parcel parcel) {
            return new Block(parcel);
        }

        @Override
        public Block[] newArray(int size) {
            // Only allocates the array; the elements stay null.
            return new Block[size];
        }
    };
}
