/*
 * Holds two Block values, an origin and a duplicate, and carries them across Android Parcels.
 * Writing and reading both go origin first, then duplicate, and that order must stay matched or
 * the two fields swap.
 */
package com.quaratra.application.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class BlockContainer implements Parcelable {

    private Block origin;
    private Block duplicate;

    public BlockContainer() {
    }

    public Block getOrigin() {
        return origin;
    }

    public void setOrigin(Block origin) {
        this.origin = origin;
    }

    public Block getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(Block duplicate) {
        this.duplicate = duplicate;
    }

    /**
     * Used only by CREATOR; fills the fields through readFromParcel.
     */
    private BlockContainer(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel parcel) {
        try {
            // Block's class loader is passed so the nested Parcelable can be rebuilt.
            origin = parcel.readParcelable(Block.class.getClassLoader());
            duplicate = parcel.readParcelable(Block.class.getClassLoader());
        }catch (Exception e){
            Log.e("BlockObject","readFromParcel",e);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(origin,flags);
        parcel.writeParcelable(duplicate,flags);
    }

    public static final Parcelable.Creator<BlockContainer> CREATOR = new Parcelable.Creator<BlockContainer>() {
        @Override
        public BlockContainer createFromParcel(Parcel parcel) {
            return new BlockContainer(parcel);
        }

        @Override
        public BlockContainer[] newArray(int size) {
            return new BlockContainer[size];
        }
    };
}
