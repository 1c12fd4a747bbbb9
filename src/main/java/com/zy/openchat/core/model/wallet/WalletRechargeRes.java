/*
 * Result of a recharge request: a pay link and the recharge user identifier, parcelable so it can
 * be handed between components. The string is written before the long, and the Parcel constructor
 * used by CREATOR reads them back in the same order.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletRechargeRes implements Parcelable {
    public String payUrl;   // 支付链接
    public long csUserId;   // csUserId充值用户标识符

    public WalletRechargeRes() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.payUrl);
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeLong(this.csUserId);
    }

    protected WalletRechargeRes(Parcel in) {
        this.payUrl = in.readString();
        this.csUserId = in.readLong();
    }

    public static final Creator<WalletRechargeRes> CREATOR = new Creator<WalletRechargeRes>() {
        @Override
        public WalletRechargeRes createFromParcel(Parcel source) {
            return new WalletRechargeRes(source);
        }

        @Override
        public WalletRechargeRes[] newArray(int size) {
            return new WalletRechargeRes[size];
        }
    };
}
