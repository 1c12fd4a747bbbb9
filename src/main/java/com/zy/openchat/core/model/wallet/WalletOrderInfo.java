/*
 * One wallet transaction record, with helpers that turn its raw fields into display values.
 * getTypeContent maps the numeric type to a label, getDate formats the creation time, getAmount
 * builds a signed currency string, and getColor picks a color resource from the sign of the
 * amount. The parcel layout is int, float, string, long, nested parcelable, long. writeToParcel,
 * readFromParcel and the Parcel constructor all have to keep that exact order.
 */
package com.zy.openchat.core.model.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.ja.openchat.R;
import com.zy.openchat.core.model.remittance.RemittanceDetailInfo;
import com.zy.openchat.util.TimeConvertUtils;

public class WalletOrderInfo implements Parcelable {

    public int type;                        // 1 充值 2 提现 3 收款
    public float amount;                    // 本次操作金额
    public String remarks;                  // 备注
    public long createAt;                   // 创建时间
    public WalletExtData extData;           // 扩展数据
    public long related;                    // 关联的红包或者转账Id

    public String getTypeContent() {
        // Any code without a case, such as 0 or 8, falls through to the default label "未知".
        switch (type) {
            case 1:
                return "充值";
            case 2:
                return "提现";
            case 3:
                return "收款";
            case 4:
                return "转账";
            case 5:
                return "创建红包";
            case 6:
                return "领取红包";
            case 7:
                return "红包退回";
            case 12:
                return "创建转账";
            case 13:
                return "领取转账";
            case 14:
                return "用户转账退款";
            case 15:
                return "系统转账退款";
            default:
                return "未知";
        }
    }

    public String getDate() {
        // createAt is scaled by 1000 before formatting, so 1700000000 is passed on as
        // 1700000000000.
        return TimeConvertUtils.formatDate9(createAt * 1000L);
    }

    public String getAmount() {
        // Zero takes this branch and prints "+￥0.0". %s formats the float with Float.toString, so
        // 12.5f gives "+￥12.5". A negative value has its sign written by hand after Math.abs, so
        // -3.0f gives "-￥3.0".
        if (amount >= 0) {
            return String.format("+￥%s", amount);
        } else {
            return String.format("-￥%s", Math.abs(amount));
        }
    }

    public int getColor() {
        // Uses the same sign test as getAmount, so zero and positive amounts share the first
        // color, and negative amounts get the second.
        return amount >= 0 ? R.color.me_nick_name_color_text_sub : R.color.color_fd4e57;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeFloat(this.amount);
        dest.writeString(this.remarks);
        dest.writeLong(this.createAt);
        // extData is written as a nested Parcelable; null is allowed and reads back as null.
        dest.writeParcelable(this.extData, flags);
        dest.writeLong(this.related);
    }

    public void readFromParcel(Parcel source) {
        this.type = source.readInt();
        this.amount = source.readFloat();
        this.remarks = source.readString();
        this.createAt = source.readLong();
        this.extData = source.readParcelable(WalletExtData.class.getClassLoader());
        this.related = source.readLong();
    }

    public WalletOrderInfo() {
    }

    protected WalletOrderInfo(Parcel in) {
        this.type = in.readInt();
        this.amount = in.readFloat();
        this.remarks = in.readString();
        this.createAt = in.readLong();
        this.extData = in.readParcelable(RemittanceDetailInfo.class.getClassLoader());
        this.related = in.readLong();
    }

    public static final Creator<WalletOrderInfo> CREATOR = new Creator<WalletOrderInfo>() {
        @Override
        public WalletOrderInfo createFromParcel(Parcel source) {
            return new WalletOrderInfo(source);
        }

        @Override
        public WalletOrderInfo[] newArray(int size) {
            return new WalletOrderInfo[size];
        }
    };
}
