/*
 * Mirrors the stored signed-in user into three observables, once at construction and again on
 * every user-info update from the EventBus. Long clicks copy a shown value to the clipboard and
 * show a toast. The page commands only show a toast that names the page. The ViewModel registers
 * in its constructor and unregisters in onCleared, so each instance stays subscribed for its whole
 * life.
 */
package com.ja.openchat.viewmodels;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import com.ja.openchat.R;
import com.zy.openchat.core.manager.TelegramManager;
import com.zy.openchat.core.manager.TgEvent;
import com.zy.openchat.core.model.user.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.utils.ToastUtils;

/** The Me tab: the signed-in user's avatar, nick and phone, and the entries to its pages. */
public class MeViewModel extends BaseViewModel {
    public ObservableField<String> userPhone = new ObservableField<>();
    public ObservableField<String> userName = new ObservableField<>();
    /**
     * Holds the whole user, because the avatar binding needs both the photo and the name.
     */
    public ObservableField<UserInfo> userAvatar = new ObservableField<>();

    public BindingCommand nameOnLongClickCommand = new BindingCommand(() -> copy(userPhone.get()));
    public BindingCommand nickOnLongClickCommand = new BindingCommand(() -> copy(userName.get()));
    public BindingCommand phoneOnLongClickCommand = new BindingCommand(() -> copy(userPhone.get()));
    public BindingCommand personalDataOnClickCommand = page(R.string.page_personal_data);
    public BindingCommand qrCodeOnClickCommand = page(R.string.page_qr_code);
    public BindingCommand walletOnClickCommand = page(R.string.page_wallet);
    public BindingCommand realNameOnClickCommand = page(R.string.page_real_name);
    public BindingCommand accountSecurityOnClickCommand = page(R.string.page_account_security);
    public BindingCommand setOnClickCommand = page(R.string.page_settings);

    public MeViewModel(@NonNull Application application) {
        super(application);
        refreshUser();
        // The fields are filled before subscribing, and each later update refreshes all three
        // together.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread, so the observables change on the thread that the bound views use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTgEvent(TgEvent tgEvent) {
        // Every other event kind is ignored.
        if (tgEvent.event == TelegramManager.EUser_TgEvent.EUser_Td_UpdateUserInfo) {
            refreshUser();
        }
    }

    private void refreshUser() {
        // With no stored user, the name and phone become empty strings and the avatar becomes
        // null, which the avatar view draws as a circle with an empty letter.
        UserInfo user = UserInfo.getUserInfo();
        userAvatar.set(user);
        userName.set(user == null ? "" : user.displayName());
        userPhone.set(user == null ? "" : user.phone_number);
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // The toast repeats the copied text through the copied_text format.
        ToastUtils.showShort(getApplication().getString(R.string.copied_text, text));
    }

    /** The page is not part of this app yet: the tap says which page it would open. */
    private BindingCommand page(int pageName) {
        // The page name is looked up from the given string id at tap time, not when the command is
        // built.
        return new BindingCommand(() -> ToastUtils.showShort(getApplication().getString(R.string.page_not_available, getApplication().getString(pageName))));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        EventBus.getDefault().unregister(this);
    }
}
