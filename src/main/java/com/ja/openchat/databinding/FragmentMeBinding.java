/*
 * Holds typed references to the views of the profile ("me") screen layout and to the MeViewModel
 * bound to them, plus static factories that inflate R.layout.fragment_me or attach to a view
 * already inflated from it. FragmentMeBindingImpl fills the text and avatar views from the view
 * model's observable fields and wires click and long-click commands onto the rows. The view fields
 * are final and set once in the constructor, while mViewModel changes only through setViewModel.
 */
package com.ja.openchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.R;
import com.ja.openchat.viewmodels.MeViewModel;
import com.ja.openchat.views.UserAvatarView;

public abstract class FragmentMeBinding extends ViewDataBinding {
    /**
     * Filled from a UserInfo through UserAvatarViewAdapter in FragmentMeBindingImpl, not from a
     * plain image resource.
     */
    @NonNull
    public final UserAvatarView headerImageView;
    /**
     * This field and the three separator views below receive no bindings in FragmentMeBindingImpl;
     * they are held only for the screen code.
     */
    @NonNull
    public final ImageView llTop;
    @NonNull
    public final ImageView myQrcodeBtn;
    @NonNull
    public final LinearLayout qrcodeBtn;
    @NonNull
    public final View qrcodeBtnLine;
    @NonNull
    public final LinearLayout realnameBtn;
    @NonNull
    public final View realnameBtnLine;
    @NonNull
    public final RelativeLayout rlInfo;
    @NonNull
    public final TextView tvName;
    @NonNull
    public final TextView tvNick;
    @NonNull
    public final TextView tvPhone;
    @NonNull
    public final LinearLayout walletBtn;
    @NonNull
    public final View walletBtnLine;
    /**
     * Null until setViewModel is called. It is protected so the implementing class can store the
     * new model before it requests a rebind.
     */
    @Bindable
    protected MeViewModel mViewModel;

    /**
     * _localFieldCount is three in FragmentMeBindingImpl, one slot each for userPhone, userName
     * and userAvatar. The view arguments must arrive in exactly this declared order.
     */
    protected FragmentMeBinding(Object _bindingComponent, View _root, int _localFieldCount,
        UserAvatarView headerImageView, ImageView llTop, ImageView myQrcodeBtn,
        LinearLayout qrcodeBtn, View qrcodeBtnLine, LinearLayout realnameBtn,
        View realnameBtnLine, RelativeLayout rlInfo, TextView tvName, TextView tvNick,
        TextView tvPhone, LinearLayout walletBtn, View walletBtnLine) {
        super(_bindingComponent, _root, _localFieldCount);
        this.headerImageView = headerImageView;
        this.llTop = llTop;
        this.myQrcodeBtn = myQrcodeBtn;
        this.qrcodeBtn = qrcodeBtn;
        this.qrcodeBtnLine = qrcodeBtnLine;
        this.realnameBtn = realnameBtn;
        this.realnameBtnLine = realnameBtnLine;
        this.rlInfo = rlInfo;
        this.tvName = tvName;
        this.tvNick = tvNick;
        this.tvPhone = tvPhone;
        this.walletBtn = walletBtn;
        this.walletBtnLine = walletBtnLine;
    }

    /**
     * Implementations store the model, mark it dirty and schedule a rebind, so texts and click
     * commands change on the next binding pass.
     */
    public abstract void setViewModel(@Nullable MeViewModel viewModel);

    @Nullable
    public MeViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses the default binding component. Passing attachToRoot false makes root serve only as the
     * source of layout params, leaving the caller to add the view.
     */
    @NonNull
    public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentMeBinding>inflateInternal(inflater, R.layout.fragment_me, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the returned root view is detached and gets no layout params
     * from a container.
     */
    @NonNull
    public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<FragmentMeBinding>inflateInternal(inflater, R.layout.fragment_me, null, false, component);
    }

    /**
     * Wraps a view inflated from fragment_me by other means. The cast in the two-argument overload
     * relies on the view coming from that layout.
     */
    @NonNull
    public static FragmentMeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMeBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentMeBinding)bind(component, view, R.layout.fragment_me);
    }
}
