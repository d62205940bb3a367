/*
 * Holds the metadata of one tree entry together with its sharing permissions and block list.
 * Identity follows the server id: equals compares fileId unless both sides still hold the "-1"
 * default, in which case name and parent decide, and hashCode uses fileId alone. Parcelling writes
 * and reads the fields in one fixed order, and the name goes through the superclass accessors. The
 * list setters store copies.
 */
package com.quaratra.application.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the user's tree (type 0 is a folder). It is kept in filesMap.json by Gson,
 * read from and sent to the server, and crosses the service binder as a Parcelable. The file's
 * own AES key (randomString) stays out of the parcel.
 */
public class FileObject extends FileAbstractModel implements Parcelable {

    /**
     * "-1" marks an item not yet on the server; equals depends on this exact string.
     */
    private String fileId = "-1";
    private String parent;
    private String userId;
    private int type;
    private String path;
    private long size;
    private long created_datetime;
    private long update_datetime;
    private int progress;
    private int status;
    private String check_sum;
    private String randomString;
    private String encryptedEncodingString;
    private String encryptRSAEncodingString;
    /**
     * Starts empty, but setPermissions(null) makes it null, and a null list is parcelled and read
     * back as null.
     */
    private ArrayList<ReceiverUsers> permissions = new ArrayList<>();
    /**
     * No initializer: it stays null until setBlocks, Gson or the parcel fills it.
     */
    private ArrayList<BlockContainer> blocks;

    public FileObject() {
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreated_datetime() {
        return created_datetime;
    }

    public void setCreated_datetime(long created_datetime) {
        this.created_datetime = created_datetime;
    }

    public void setUpdate_datetime(long update_datetime) {
        this.update_datetime = update_datetime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCheck_sum() {
        return check_sum;
    }

    public void setCheck_sum(String check_sum) {
        this.check_sum = check_sum;
    }

    public String getRandomString() {
        return randomString;
    }

    public void setRandomString(String randomString) {
        this.randomString = randomString;
    }

    public String getEncryptedEncodingString() {
        return encryptedEncodingString;
    }

    public void setEncryptedEncodingString(String encryptedEncodingString) {
        this.encryptedEncodingString = encryptedEncodingString;
    }

    public String getEncryptRSAEncodingString() {
        return encryptRSAEncodingString;
    }

    public void setEncryptRSAEncodingString(String encryptRSAEncodingString) {
        this.encryptRSAEncodingString = encryptRSAEncodingString;
    }

    /**
     * Returns the live list, so a caller's changes alter this object.
     */
    public List<ReceiverUsers> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<ReceiverUsers> permissions) {
        // The copy means later changes to the caller's list do not reach this object; null stays
        // null.
        this.permissions = permissions == null ? null : new ArrayList<>(permissions);
    }

    public ArrayList<BlockContainer> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<BlockContainer> blocks) {
        // Copied like the permissions, so the stored list is always an ArrayList, the type
        // getBlocks returns.
        this.blocks = blocks == null ? null : new ArrayList<>(blocks);
    }

    /**
     * Two objects are the same file when the server gave them the same id. Items not yet on the
     * server (id "-1") are told apart by name and parent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FileObject)) return false;
        FileObject other = (FileObject) o;
        // Examples: "7" against "7" is equal; "7" against "-1" is not; "-1" against "-1" falls
        // through to name and parent. A null fileId on this side takes this branch and gives
        // false.
        if (!"-1".equals(fileId) || !"-1".equals(other.fileId)) {
            return fileId != null && fileId.equals(other.fileId);
        }
        // Both items are unsaved: they are equal when name and parent both match, with null
        // matching only null.
        return equal(getName(), other.getName()) && equal(parent, other.parent);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Equal objects always carry equal fileIds, so they hash alike. Every unsaved item shares
        // the hash of "-1".
        return fileId == null ? 0 : fileId.hashCode();
    }

    /**
     * Order mirrors writeToParcel. randomString is not read, so a copy rebuilt from a parcel has
     * it null.
     */
    private FileObject(Parcel parcel) {
        fileId = parcel.readString();
        // The name is held by the superclass, so it is restored through setName in its slot
        // between fileId and parent.
        setName(parcel.readString());
        parent = parcel.readString();
        userId = parcel.readString();
        type = parcel.readInt();
        path = parcel.readString();
        size = parcel.readLong();
        created_datetime = parcel.readLong();
        update_datetime = parcel.readLong();
        progress = parcel.readInt();
        status = parcel.readInt();
        check_sum = parcel.readString();
        encryptedEncodingString = parcel.readString();
        encryptRSAEncodingString = parcel.readString();
        // Each list is rebuilt element by element through that type's CREATOR, and comes back null
        // if it was written null.
        permissions = parcel.createTypedArrayList(ReceiverUsers.CREATOR);
        blocks = parcel.createTypedArrayList(BlockContainer.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is fileId, name, parent, userId, type, path, size, both times, progress,
        // status, checksum and the two encoded strings, then the two lists; the parcel constructor
        // depends on it.
        parcel.writeString(fileId);
        parcel.writeString(getName());
        parcel.writeString(parent);
        parcel.writeString(userId);
        parcel.writeInt(type);
        parcel.writeString(path);
        parcel.writeLong(size);
        parcel.writeLong(created_datetime);
        parcel.writeLong(update_datetime);
        parcel.writeInt(progress);
        parcel.writeInt(status);
        parcel.writeString(check_sum);
        parcel.writeString(encryptedEncodingString);
        parcel.writeString(encryptRSAEncodingString);
        // writeTypedList writes the length and then each element through its own writeToParcel; a
        // null list is written as length -1.
        parcel.writeTypedList(permissions);
        parcel.writeTypedList(blocks);
    }

    /**
     * Used by the service binder to rebuild FileObject arguments and typed lists of them.
     */
    public static final Parcelable.Creator<FileObject> CREATOR = new Parcelable.Creator<FileObject>() {
        @Override
        public FileObject createFromParcel(Parcel parcel) {
            return new FileObject(parcel);
        }

        @Override
        public FileObject[] newArray(int size) {
            return new FileObject[size];
        }
    };
}
