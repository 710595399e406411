/*
 * Wraps the caller's amount string so it can travel in a Parcel; a single string is written and
 * read back, and a null value comes back as null.
 */
package com.fenrorio.citrusbrowser.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The transaction amount as the caller writes it, e.g. "100.00".
 */
public class Amount implements Parcelable {
    private String mValue = null;

    public Amount(String value) {
        mValue = value;
    }

    /**
     * Reads the one string writeToParcel wrote, in the same position.
     */
    protected Amount(Parcel in) {
        mValue = in.readString();
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
    }

    public static final Creator<Amount> CREATOR = new Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel source) {
            return new Amount(source);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };
}
