/*
 * Holds one payment's settings in a single shared instance that the caller fills through the
 * setters and then parcels into the start intent. writeToParcel and the Parcel constructor carry
 * the four fields in one fixed order, and reading builds a new object rather than returning the
 * shared one. The screen type travels as its ordinal, with -1 for none.
 */
package com.fenrorio.citrusbrowser.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the caller hands to CitrusBrowserActivity: the card, the transaction, whether a read OTP is
 * submitted by itself, and the pop-up's size. The caller fills the process-wide instance from
 * getInstance and parcels it into the start intent.
 */
public class CitrusBrowserConfig implements Parcelable {

    /**
     * Created on the first getInstance and kept for the whole process; values set by one caller
     * remain for the next.
     */
    private static CitrusBrowserConfig instance = null;

    private CardDetails mCardDetails = null;
    private TxnDetails mTxnDetails = null;
    /**
     * Stays true until a caller sets it.
     */
    private boolean mAutoSubmitOTP = true;
    private NativeScreenType mNativeScreenType = null;

    private CitrusBrowserConfig() {
    }

    /**
     * The context is not used; the null check is repeated inside the lock so threads racing on
     * first use still create one instance.
     */
    public static CitrusBrowserConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (CitrusBrowserConfig.class) {
                if (instance == null) {
                    instance = new CitrusBrowserConfig();
                }
            }
        }
        return instance;
    }

    public CardDetails getCardDetails() {
        return mCardDetails;
    }

    public void setCardDetails(CardDetails cardDetails) {
        mCardDetails = cardDetails;
    }

    public TxnDetails getTxnDetails() {
        return mTxnDetails;
    }

    public void setTxnDetails(TxnDetails txnDetails) {
        mTxnDetails = txnDetails;
    }

    public boolean isAutoSubmitOTP() {
        return mAutoSubmitOTP;
    }

    public void setAutoSubmitOTP(boolean autoSubmitOTP) {
        mAutoSubmitOTP = autoSubmitOTP;
    }

    public NativeScreenType getNativeScreenType() {
        return mNativeScreenType;
    }

    public void setNativeScreenType(NativeScreenType nativeScreenType) {
        mNativeScreenType = nativeScreenType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match CitrusBrowserConfig(Parcel) exactly.
        dest.writeParcelable(mCardDetails, flags);
        dest.writeParcelable(mTxnDetails, flags);
        dest.writeByte((byte) (mAutoSubmitOTP ? 1 : 0));
        // Null is written as -1; otherwise ONE_QUARTER goes as 0 and HALF as 1.
        dest.writeInt(mNativeScreenType == null ? -1 : mNativeScreenType.ordinal());
    }

    protected CitrusBrowserConfig(Parcel in) {
        // Each nested parcelable is read with its own class's loader so its CREATOR can be found.
        mCardDetails = in.readParcelable(CardDetails.class.getClassLoader());
        mTxnDetails = in.readParcelable(TxnDetails.class.getClassLoader());
        mAutoSubmitOTP = in.readByte() != 0;
        int screenType = in.readInt();
        // values()[ordinal] ties the parcel to the enum's declaration order on both ends; a number
        // that is neither -1 nor a valid ordinal throws ArrayIndexOutOfBoundsException.
        mNativeScreenType = screenType == -1 ? null : NativeScreenType.values()[screenType];
    }

    public static final Creator<CitrusBrowserConfig> CREATOR = new Creator<CitrusBrowserConfig>() {
        @Override
        public CitrusBrowserConfig createFromParcel(Parcel source) {
            return new CitrusBrowserConfig(source);
        }

        @Override
        public CitrusBrowserConfig[] newArray(int size) {
            return new CitrusBrowserConfig[size];
        }
    };
}
