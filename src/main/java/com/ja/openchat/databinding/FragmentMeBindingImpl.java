/*
 * Binds the profile screen to MeViewModel. Three observable fields drive text and the avatar, and
 * a set of command fields becomes click and long-click handlers. Each source has its own bit in
 * mDirtyFlags: observable changes set them through onFieldChange, a new model sets one through
 * setViewModel, and invalidateAll sets another. executeBindings takes and clears the bits under
 * the lock. It then rereads and rewrites only the groups whose mask overlaps them, so a change to
 * one field leaves the other views untouched. Every read and write of mDirtyFlags happens inside
 * synchronized(this).
 */
package com.ja.openchat.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.BR;
import com.ja.openchat.R;
import com.ja.openchat.viewmodels.MeViewModel;

public class FragmentMeBindingImpl extends FragmentMeBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    /**
     * Bits: 0x1 means userPhone changed, 0x2 userName, 0x4 userAvatar, 0x8 the view model was
     * replaced, and 0x10 a full refresh. Each mask in executeBindings combines one field bit with
     * 0x8 and 0x10.
     */
    private long mDirtyFlags = -1L;
    /**
     * Root view of the layout, held so its binding tag can be cleared.
     */
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;
    /**
     * This layout and the next have no id in the layout, so these fields are the only handles for
     * attaching the account-security and set click commands.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView11;
    @NonNull
    private final android.widget.LinearLayout mboundView12;
    /**
     * The row that opens personal data; it likewise has no id and is reachable only through this
     * field.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView3;
    static {
        sIncludes = null;
        // Only indices 13 to 16 are found by id; these are views with ids but no bound attributes.
        // Indices 0 to 12 are the views whose tags are cleared in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ll_top, 13);
        sViewsWithIds.put(R.id.qrcodeBtn_line, 14);
        sViewsWithIds.put(R.id.realnameBtn_line, 15);
        sViewsWithIds.put(R.id.walletBtn_line, 16);
    }

    public FragmentMeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 is the size of the bindings array, one slot for each index from 0 to 16.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private FragmentMeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of observable slots: 0 for userPhone, 1 for userName and 2 for
        // userAvatar.
        super(bindingComponent, root, 3
            , (com.ja.openchat.views.UserAvatarView) bindings[2]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.view.View) bindings[14]
            , (android.widget.LinearLayout) bindings[9]
            , (android.view.View) bindings[15]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[10]
            , (android.view.View) bindings[16]
            );
        // Clears the binding tag on each view located by tag. This runs after super, because these
        // fields are only assigned there.
        this.headerImageView.setTag(null);
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView11 = (android.widget.LinearLayout) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.LinearLayout) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView3 = (android.widget.LinearLayout) bindings[3];
        this.mboundView3.setTag(null);
        this.myQrcodeBtn.setTag(null);
        this.qrcodeBtn.setTag(null);
        this.realnameBtn.setTag(null);
        this.rlInfo.setTag(null);
        this.tvName.setTag(null);
        this.tvNick.setTag(null);
        this.tvPhone.setTag(null);
        this.walletBtn.setTag(null);
        setRootTag(root);
        // Forces a first pass so the commands and texts are applied even before a view model is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x10 alone already falls under the 0x1f mask
                // that refreshes every group.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any change until executeBindings clears the bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // viewModel is the only variable handled. Any other id returns false and stores nothing.
        if (BR.viewModel == variableId) {
            setViewModel((MeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable MeViewModel ViewModel) {
        // The field is written before bit 0x8 is set, so the pass triggered by the rebind reads
        // the new model and re-registers its three observables.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        // Notifies callbacks registered on this binding that its own viewModel property was
        // replaced.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot numbers match the updateRegistration calls in executeBindings. An unknown slot
        // returns false, and no rebind follows.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelUserPhone((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelUserName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelUserAvatar((androidx.databinding.ObservableField<com.zy.openchat.core.model.user.UserInfo>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelUserPhone(androidx.databinding.ObservableField<java.lang.String> ViewModelUserPhone, int fieldId) {
        // A fieldId of 0 means the whole value changed, as ObservableField.set reports. This
        // method and the two below each set only their own bit.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUserName(androidx.databinding.ObservableField<java.lang.String> ViewModelUserName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelUserAvatar(androidx.databinding.ObservableField<com.zy.openchat.core.model.user.UserInfo> ViewModelUserAvatar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The bits are cleared under the lock, so a change after this point sets a fresh bit
            // and gets its own pass.
            mDirtyFlags = 0;
        }
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelNameOnLongClickCommand = null;
        java.lang.String viewModelUserPhoneGet = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelSetOnClickCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelPhoneOnLongClickCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelQrCodeOnClickCommand = null;
        java.lang.String viewModelUserPhonePhoneName = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelPersonalDataOnClickCommand = null;
        com.ja.openchat.viewmodels.MeViewModel viewModel = mViewModel;
        java.lang.String viewModelUserNameGet = null;
        com.zy.openchat.core.model.user.UserInfo viewModelUserAvatarGet = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelWalletOnClickCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelNickOnLongClickCommand = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelAccountSecurityOnClickCommand = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelUserPhone = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelUserName = null;
        androidx.databinding.ObservableField<com.zy.openchat.core.model.user.UserInfo> viewModelUserAvatar = null;
        me.goldze.mvvmhabit.binding.command.BindingCommand viewModelRealNameOnClickCommand = null;

        // 0x1f covers every bit. The checks below then narrow which groups are reread.
        if ((dirtyFlags & 0x1fL) != 0) {


            // The commands are plain fields with no listener, so they are reread only when the
            // model is replaced or everything is refreshed, never when an observable field fires.
            if ((dirtyFlags & 0x18L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.nameOnLongClickCommand
                        viewModelNameOnLongClickCommand = viewModel.nameOnLongClickCommand;
                        // read viewModel.setOnClickCommand
                        viewModelSetOnClickCommand = viewModel.setOnClickCommand;
                        // read viewModel.phoneOnLongClickCommand
                        viewModelPhoneOnLongClickCommand = viewModel.phoneOnLongClickCommand;
                        // read viewModel.qrCodeOnClickCommand
                        viewModelQrCodeOnClickCommand = viewModel.qrCodeOnClickCommand;
                        // read viewModel.personalDataOnClickCommand
                        viewModelPersonalDataOnClickCommand = viewModel.personalDataOnClickCommand;
                        // read viewModel.walletOnClickCommand
                        viewModelWalletOnClickCommand = viewModel.walletOnClickCommand;
                        // read viewModel.nickOnLongClickCommand
                        viewModelNickOnLongClickCommand = viewModel.nickOnLongClickCommand;
                        // read viewModel.accountSecurityOnClickCommand
                        viewModelAccountSecurityOnClickCommand = viewModel.accountSecurityOnClickCommand;
                        // read viewModel.realNameOnClickCommand
                        viewModelRealNameOnClickCommand = viewModel.realNameOnClickCommand;
                    }
            }
            // Reread when the phone changes, the model is replaced or everything is refreshed. The
            // value is read raw for tvPhone and also joined after a fixed prefix for tvName.
            if ((dirtyFlags & 0x19L) != 0) {


                    if (viewModel != null) {
                        // read viewModel.userPhone
                        viewModelUserPhone = viewModel.userPhone;
                    }
                    // Moves slot 0 to the current userPhone. With a null model it passes null, so
                    // the old model's field stops triggering rebinds.
                    updateRegistration(0, viewModelUserPhone);


                    if (viewModelUserPhone != null) {
                        // read viewModel.userPhone.get()
                        viewModelUserPhoneGet = viewModelUserPhone.get();
                    }


                    // read ("手机号：") + (viewModel.userPhone.get())
                    viewModelUserPhonePhoneName = ("手机号：") + (viewModelUserPhoneGet);
            }
            // Reread when the name changes or on model replacement or full refresh, and written to
            // tvNick.
            if ((dirtyFlags & 0x1aL) != 0) {


                    if (viewModel != null) {
                        // read viewModel.userName
                        viewModelUserName = viewModel.userName;
                    }
                    // Slot 1 follows userName in the same way that slot 0 follows userPhone.
                    updateRegistration(1, viewModelUserName);


                    if (viewModelUserName != null) {
                        // read viewModel.userName.get()
                        viewModelUserNameGet = viewModelUserName.get();
                    }
            }
            // Reread when the avatar changes or on model replacement or full refresh. The whole
            // UserInfo is passed on, not just an image.
            if ((dirtyFlags & 0x1cL) != 0) {


                    if (viewModel != null) {
                        // read viewModel.userAvatar
                        viewModelUserAvatar = viewModel.userAvatar;
                    }
                    // Slot 2 follows userAvatar, so setting a new UserInfo there refreshes only
                    // the header image.
                    updateRegistration(2, viewModelUserAvatar);


                    if (viewModelUserAvatar != null) {
                        // read viewModel.userAvatar.get()
                        viewModelUserAvatarGet = viewModelUserAvatar.get();
                    }
            }
        }
        // With no model or an empty field, a null UserInfo reaches the adapter.
        if ((dirtyFlags & 0x1cL) != 0) {

            com.ja.openchat.views.viewadapters.UserAvatarViewAdapter.setUserAvatar(this.headerImageView, viewModelUserAvatarGet);
        }
        // With a null model every command is null here, and each handler is bound with that null.
        if ((dirtyFlags & 0x18L) != 0) {

            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView11, viewModelAccountSecurityOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView12, viewModelSetOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.mboundView3, viewModelPersonalDataOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.myQrcodeBtn, viewModelQrCodeOnClickCommand, false);
            // The same QR command serves both the QR icon and the QR row.
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.qrcodeBtn, viewModelQrCodeOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.realnameBtn, viewModelRealNameOnClickCommand, false);
            // The personal-data command is bound to five views: the row, the info block and the
            // three text views.
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.rlInfo, viewModelPersonalDataOnClickCommand, false);
            // Each text view gets a long-click command of its own and also the shared
            // personal-data click, so a short tap and a long press do different things.
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onLongClickCommand(this.tvName, viewModelNameOnLongClickCommand);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.tvName, viewModelPersonalDataOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onLongClickCommand(this.tvNick, viewModelNickOnLongClickCommand);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.tvNick, viewModelPersonalDataOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onLongClickCommand(this.tvPhone, viewModelPhoneOnLongClickCommand);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.tvPhone, viewModelPersonalDataOnClickCommand, false);
            me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter.onClickCommand(this.walletBtn, viewModelWalletOnClickCommand, false);
        }
        // Example: userPhone is set to a new number, giving flags 0x1. 0x1 & 0x19 is non-zero, so
        // both texts are rewritten, while 0x1 & 0x18 is zero, so the commands are left alone. A
        // null phone becomes the prefix followed by the text "null" in tvName, and null in
        // tvPhone.
        if ((dirtyFlags & 0x19L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvName, viewModelUserPhonePhoneName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvPhone, viewModelUserPhoneGet);
        }
        // Example: only userName changes, giving flags 0x2. Only this block and the name read run;
        // tvName and tvPhone keep their text.
        if ((dirtyFlags & 0x1aL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvNick, viewModelUserNameGet);
        }
    }
}
