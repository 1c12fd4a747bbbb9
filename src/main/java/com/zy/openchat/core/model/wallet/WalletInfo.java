/*
 * Snapshot of a wallet's balance, address and payment-password flag, parcelable for passing
 * between Android components. The fields are written as float, string and byte, and the Parcel
 * constructor reads them in that order.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletInfo implements Parcelable {

    public float balance;                   // 钱包余额
    public String address;                  // 钱包地址
    public boolean hasPaymentPassword;      // 是否设置了支付密码

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.balance);
        dest.writeString(this.address);
        // The flag is stored as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.hasPaymentPassword ? (byte) 1 : (byte) 0);
    }

    public WalletInfo() {
    }

    protected WalletInfo(Parcel in) {
        this.balance = in.readFloat();
        this.address = in.readString();
        this.hasPaymentPassword = in.readByte() != 0;
    }

    public static final Creator<WalletInfo> CREATOR = new Creator<WalletInfo>() {
        @Override
        public WalletInfo createFromParcel(Parcel source) {
            return new WalletInfo(source);
        }

        @Override
        public WalletInfo[] newArray(int size) {
            return new WalletInfo[size];
        }
    };
}
