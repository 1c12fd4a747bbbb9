/*
 * Holds a recharge user identifier together with its list of recharge channels, and carries both
 * through an Android Parcel. writeToParcel writes the long first and then the typed list, and the
 * Parcel constructor reads them back in that same order, handing each list element to
 * ThirdRechargeChannels.CREATOR, so the two sides must change together.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ThirdRechargeChannelInfo implements Parcelable {
    public long csUserId;//csUserId充值用户标识符
    public List<ThirdRechargeChannels> channels;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.csUserId);
        dest.writeTypedList(this.channels);
    }

    public ThirdRechargeChannelInfo() {
    }

    protected ThirdRechargeChannelInfo(Parcel in) {
        this.csUserId = in.readLong();
        // When a null list was written, createTypedArrayList gives back null, so channels can be
        // null after unparceling.
        this.channels = in.createTypedArrayList(ThirdRechargeChannels.CREATOR);
    }

    public static final Creator<ThirdRechargeChannelInfo> CREATOR = new Creator<ThirdRechargeChannelInfo>() {
        @Override
        public ThirdRechargeChannelInfo createFromParcel(Parcel source) {
            return new ThirdRechargeChannelInfo(source);
        }

        @Override
        public ThirdRechargeChannelInfo[] newArray(int size) {
            return new ThirdRechargeChannelInfo[size];
        }
    };
}
