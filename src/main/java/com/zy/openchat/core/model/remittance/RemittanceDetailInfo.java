/*
 * Carries one remittance's ids, amount, status and remark, and lets Android pass it between
 * components as a Parcel. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them, so the two change together. CREATOR is the hook Parcel readers use to
 * rebuild an instance, one at a time or as an array.
 */
package com.zy.openchat.core.model.remittance;

import android.os.Parcel;
import android.os.Parcelable;

/** A remittance between two users, carried in a wallet order's extra data. */
public class RemittanceDetailInfo implements Parcelable {
    public long id;
    public long payerUserId;
    public long payeeUserId;
    public double amount;
    public int status;
    public String remark;

    public RemittanceDetailInfo() {
    }

    protected RemittanceDetailInfo(Parcel in) {
        id = in.readLong();
        payerUserId = in.readLong();
        payeeUserId = in.readLong();
        amount = in.readDouble();
        status = in.readInt();
        // readString returns null for a remark written as null by writeString, so a missing remark
        // survives the round trip.
        remark = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(payerUserId);
        dest.writeLong(payeeUserId);
        dest.writeDouble(amount);
        dest.writeInt(status);
        dest.writeString(remark);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RemittanceDetailInfo> CREATOR = new Creator<RemittanceDetailInfo>() {
        @Override
        public RemittanceDetailInfo createFromParcel(Parcel source) {
            return new RemittanceDetailInfo(source);
        }

        @Override
        public RemittanceDetailInfo[] newArray(int size) {
            return new RemittanceDetailInfo[size];
        }
    };
}
