/*
 * Describes one recipient, made of a username, an encoded string and a read-right flag, and moves
 * it through Android Parcels. The two constructors differ only in whether the encoded string is
 * given; without it the field stays null. Parcel order is username, encoded string, then the flag,
 * and the Parcel constructor reads in that order.
 */
package com.quaratra.application.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiverUsers implements Parcelable {

    private String username;
    private String encryptRSAEncodingString;
    private boolean hasRightToRead;

    public ReceiverUsers(String username, boolean hasRightToRead) {
        this.username = username;
        this.hasRightToRead = hasRightToRead;
    }

    public ReceiverUsers(String username, String encryptRSAEncodingString, boolean hasRightToRead) {
        this.username = username;
        this.encryptRSAEncodingString = encryptRSAEncodingString;
        this.hasRightToRead = hasRightToRead;
    }

    /**
     * Any nonzero value read back for the flag means true.
     */
    private ReceiverUsers(Parcel parcel){
        username = parcel.readString();
        encryptRSAEncodingString = parcel.readString();
        hasRightToRead = parcel.readByte()!=0;
    }



    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEncryptRSAEncodingString() {
        return encryptRSAEncodingString;
    }

    public void setEncryptRSAEncodingString(String encryptRSAEncodingString) {
        this.encryptRSAEncodingString = encryptRSAEncodingString;
    }

    public boolean isHasRightToRead() {
        return hasRightToRead;
    }

    public void setHasRightToRead(boolean hasRightToRead) {
        this.hasRightToRead = hasRightToRead;
    }

    /**
     * Formats a brace-wrapped, comma-separated list of all three fields, including the encoded
     * string.
     */
    @Override
    public String toString() {
        return "{" +
                "username: " + username +
                ", encryptRSAEncodingString: " + encryptRSAEncodingString +
                ", hasRightToRead: " + hasRightToRead +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(username);
        parcel.writeString(encryptRSAEncodingString);
        // The flag is stored as 1 for true and 0 for false.
        parcel.writeInt(hasRightToRead?1:0);
    }

    /**
     * Static CREATOR that Android requires to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ReceiverUsers> CREATOR = new Parcelable.Creator<ReceiverUsers>() {
        @Override
        public ReceiverUsers createFromParcel(Parcel parcel) {
            return new ReceiverUsers(parcel);
        }

        @Override
        public ReceiverUsers[] newArray(int size) {
            return new ReceiverUsers[size];
        }
    };
}
