/*
 * Immutable id and title pair for a navigation drop-down, made Parcelable so it can be passed
 * between Android components. Id is written before title, and the Parcel constructor reads them
 * back in that same order.
 */
package com.quaratra.application.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NavDropDownItem implements Parcelable {

    private String id;
    private String title;

    public NavDropDownItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    private NavDropDownItem(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
    }

    /**
     * Android looks up this static CREATOR by name to rebuild items and arrays from a Parcel.
     */
    public static final Parcelable.Creator<NavDropDownItem> CREATOR = new Parcelable.Creator<NavDropDownItem>() {
        @Override
        public NavDropDownItem createFromParcel(Parcel parcel) {
            return new NavDropDownItem(parcel);
        }

        @Override
        public NavDropDownItem[] newArray(int size) {
            return new NavDropDownItem[size];
        }
    };
}
