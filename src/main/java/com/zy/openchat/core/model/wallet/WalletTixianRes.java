/*
 * Result of a withdrawal request: a checkout link and the user identifier, parcelable so it can be
 * handed between components. The link is written before the id, and the Parcel constructor used by
 * CREATOR must read them back in that order.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletTixianRes implements Parcelable {

    public String checkoutUrl;   // 提现链接
    public long csUserId; // csUserId充值用户标识符

    public WalletTixianRes() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.checkoutUrl);
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeLong(this.csUserId);
    }

    protected WalletTixianRes(Parcel in) {
        this.checkoutUrl = in.readString();
        this.csUserId = in.readLong();
    }

    public static final Creator<WalletTixianRes> CREATOR = new Creator<WalletTixianRes>() {
        @Override
        public WalletTixianRes createFromParcel(Parcel source) {
            return new WalletTixianRes(source);
        }

        @Override
        public WalletTixianRes[] newArray(int size) {
            return new WalletTixianRes[size];
        }
    };
}
