/*
 * Wraps an optional RemittanceDetailInfo as extra data on a wallet order and parcels it as one
 * nested Parcelable. There are two ways to restore it: the Parcel constructor, which CREATOR uses
 * for new objects, and readFromParcel, which refills an existing instance; both read the same
 * single value.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.zy.openchat.core.model.remittance.RemittanceDetailInfo;

public class WalletExtData implements Parcelable {

    public RemittanceDetailInfo     remittanceInfo;

    public WalletExtData (RemittanceDetailInfo info) {
        this.remittanceInfo     = info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.remittanceInfo, flags);
    }

    public void readFromParcel(Parcel source) {
        // RemittanceDetailInfo's class loader is passed so the nested object's Creator can be
        // found; a null written value reads back as null.
        this.remittanceInfo = source.readParcelable(RemittanceDetailInfo.class.getClassLoader());
    }

    public WalletExtData() {
    }

    protected WalletExtData(Parcel in) {
        this.remittanceInfo = in.readParcelable(RemittanceDetailInfo.class.getClassLoader());
    }

    public static final Creator<WalletExtData> CREATOR = new Creator<WalletExtData>() {
        @Override
        public WalletExtData createFromParcel(Parcel source) {
            return new WalletExtData(source);
        }

        @Override
        public WalletExtData[] newArray(int size) {
            return new WalletExtData[size];
        }
    };
}
