package com.zy.openchat.core.manager;

import android.content.Context;

import com.zy.openchat.core.model.message.MessageInfo;

import java.io.File;

/**
 * Runnable that holds its constructor arguments and passes them to sendOssChatMedia's sixth lambda
 * body on the manager. Any call to it must keep the constructor's parameter order.
 */
public final /* synthetic */ class TelegramManager$$ExternalSyntheticLambda3 implements Runnable {
    public final /* synthetic */ TelegramManager f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ int f$11;
    public final /* synthetic */ File f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ MessageInfo f$14;
    public final /* synthetic */ TgResultBlock f$15;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ int f$9;

    public /* synthetic */ TelegramManager$$ExternalSyntheticLambda3(TelegramManager telegramManager, Context context, long j, String str, String str2, String str3, String str4, String str5, int i, int i2, long j2, int i3, File file, String str6, MessageInfo messageInfo, TgResultBlock tgResultBlock) {
        this.f$0 = telegramManager;
        this.f$1 = context;
        this.f$2 = j;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = str3;
        this.f$6 = str4;
        this.f$7 = str5;
        this.f$8 = i;
        this.f$9 = i2;
        this.f$10 = j2;
        this.f$11 = i3;
        this.f$12 = file;
        this.f$13 = str6;
        this.f$14 = messageInfo;
        this.f$15 = tgResultBlock;
    }

    @Override
    public final void run() {
        // Fields are passed in the order f$1 to f$15, which is the same order the constructor
        // received them.
        this.f$0._lambda$sendOssChatMedia$6$com_zy_openchat_core_manager_TelegramManager(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}
