/*
 * A single recharge channel, an identifier plus a display name, made parcelable so it can travel
 * inside ThirdRechargeChannelInfo's typed list. The id is written before the name, and the Parcel
 * constructor must read them in exactly that order or the values shift.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public class ThirdRechargeChannels implements Parcelable {
    public long channelID;
    public String channelName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.channelID);
        dest.writeString(this.channelName);
    }

    public ThirdRechargeChannels() {
    }

    protected ThirdRechargeChannels(Parcel in) {
        this.channelID = in.readLong();
        // A null name written on the other side reads back as null.
        this.channelName = in.readString();
    }

    public static final Creator<ThirdRechargeChannels> CREATOR = new Creator<ThirdRechargeChannels>() {
        @Override
        public ThirdRechargeChannels createFromParcel(Parcel source) {
            return new ThirdRechargeChannels(source);
        }

        @Override
        public ThirdRechargeChannels[] newArray(int size) {
            return new ThirdRechargeChannels[size];
        }
    };
}
