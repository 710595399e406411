/*
 * Holds a transaction's amount, currency and payment type, and carries them through Android
 * Parcels. writeToParcel and the Parcel constructor must handle the fields in the same order. The
 * payment type travels as an enum ordinal.
 */
package com.fenrorio.citrusbrowser.core;

import android.os.Parcel;
import android.os.Parcelable;

public class TxnDetails implements Parcelable {

    private Amount mAmount = null;
    private String mTxnAmt = null;
    private String mTxnCurrency = null;
    private String mTxnTypeStr = null;
    private PaymentType mTxnType = null;

    /**
     * Only the amount is set; the currency and the type stay null.
     */
    public TxnDetails(Amount amount) {
        mAmount = amount;
    }


    public TxnDetails(String amount, String currency, String txnType) {
        mAmount = new Amount(amount);
        mTxnCurrency = currency;
        // The type comes from PaymentType.fromCode, which maps the code string to an enum value.
        mTxnType = PaymentType.fromCode(txnType);
    }

    public TxnDetails(String amount, String currency, PaymentType txnType) {
        mAmount = new Amount(amount);
        mTxnCurrency = currency;
        mTxnType = txnType;
    }

    public Amount getAmount() {
        return mAmount;
    }

    public void setAmount(Amount mAmount) {
        this.mAmount = mAmount;
    }

    public PaymentType getTxnType() {
        return mTxnType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the nested Amount as a Parcelable; this needs Amount itself to implement
        // Parcelable.
        dest.writeParcelable(this.mAmount, flags);
        dest.writeString(this.mTxnAmt);
        dest.writeString(this.mTxnCurrency);
        dest.writeString(this.mTxnTypeStr);
        // Null is stored as -1 and any other type as its ordinal. Reordering the PaymentType
        // constants would change which type an existing parcel decodes to.
        dest.writeInt(this.mTxnType == null ? -1 : this.mTxnType.ordinal());
    }

    protected TxnDetails(Parcel in) {
        // Amount's class loader is passed so the nested Parcelable can be found while reading.
        this.mAmount = in.readParcelable(Amount.class.getClassLoader());
        this.mTxnAmt = in.readString();
        this.mTxnCurrency = in.readString();
        this.mTxnTypeStr = in.readString();
        int tmpMTxnType = in.readInt();
        this.mTxnType = tmpMTxnType == -1 ? null : PaymentType.values()[tmpMTxnType];
    }

    public static final Creator<TxnDetails> CREATOR = new Creator<TxnDetails>() {
        @Override
        public TxnDetails createFromParcel(Parcel source) {
            return new TxnDetails(source);
        }

        @Override
        public TxnDetails[] newArray(int size) {
            return new TxnDetails[size];
        }
    };
}
