/*
 * Holds a card's full number, prefix, suffix and token as strings and carries them through Android
 * Parcels, so a card can travel inside an Intent or Bundle. writeToParcel and the Parcel
 * constructor must handle the four fields in the same order. getCardNumber falls back to joining
 * prefix and suffix when no full number is set.
 */
package com.fenrorio.citrusbrowser.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CardDetails implements Parcelable{
    private String mCardNumber = null;
    private String mCardPrefix = null;
    private String mCardSuffix = null;
    private String mCardToken = null;

    public CardDetails(String cardNumber, String cardPrefix, String cardSuffix, String cardToken) {
        mCardNumber = cardNumber;
        mCardPrefix = cardPrefix;
        mCardSuffix = cardSuffix;
        mCardToken = cardToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardNumber);
        dest.writeString(mCardPrefix);
        dest.writeString(mCardSuffix);
        dest.writeString(mCardToken);
    }

    public CardDetails() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; changing either side
     * alone would shift every value into the wrong field.
     */
    protected CardDetails(Parcel in) {
        mCardNumber = in.readString();
        mCardPrefix = in.readString();
        mCardSuffix = in.readString();
        mCardToken = in.readString();
    }

    /**
     * Android rebuilds Parcelable objects through this static CREATOR field, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<CardDetails> CREATOR = new Creator<CardDetails>() {
        @Override
        public CardDetails createFromParcel(Parcel source) {
            return new CardDetails(source);
        }

        @Override
        public CardDetails[] newArray(int size) {
            return new CardDetails[size];
        }
    };

    public String getCardNumber() {
        // TextUtils.isEmpty treats both null and "" as empty, so either one triggers the fallback;
        // for example, prefix "411111" and suffix "1111" give "4111111111".
        return !TextUtils.isEmpty(mCardNumber) ? mCardNumber : mCardPrefix + mCardSuffix;
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public String getCardPrefix() {
        return mCardPrefix;
    }

    public void setCardPrefix(String cardPrefix) {
        mCardPrefix = cardPrefix;
    }

    public String getCardSuffix() {
        return mCardSuffix;
    }

    public void setCardSuffix(String cardSuffix) {
        mCardSuffix = cardSuffix;
    }

    public String getCardToken() {
        return mCardToken;
    }

    public void setCardToken(String cardToken) {
        mCardToken = cardToken;
    }
}
