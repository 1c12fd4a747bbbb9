/*
 * Holds typed references to the views of the lottery screen layout and to the LotteryViewModel
 * bound to them, plus static factories that either inflate that layout or attach to a view already
 * inflated from it. Every factory passes R.layout.fragment_lottery to the ViewDataBinding helpers,
 * which build the concrete binding. FragmentLotteryBindingImpl is that concrete class: it reads
 * the view model and writes its draw count into tvTimesValue. The view fields are final and set
 * once in the constructor, while mViewModel changes only through setViewModel.
 */
package com.ja.openchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.R;
import com.ja.openchat.ui.lottery.view.LotteryWheelView;
import com.ja.openchat.viewmodels.LotteryViewModel;

public abstract class FragmentLotteryBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout btnRecord;
    @NonNull
    public final ImageView btnSignInHistory;
    @NonNull
    public final ImageView btnSpin;
    @NonNull
    public final LinearLayout cardRules;
    @NonNull
    public final ConstraintLayout cardTimes;
    @NonNull
    public final ImageView ivSignInEntry;
    @NonNull
    public final ImageView ivWheelBorder;
    @NonNull
    public final TextView tvTimesLabel;
    /**
     * In FragmentLotteryBindingImpl this is the only view whose content is bound. The other fields
     * are plain references for the screen code to use.
     */
    @NonNull
    public final TextView tvTimesValue;
    @NonNull
    public final FrameLayout wheelContainer;
    /**
     * A custom view type, so a layout that puts any other class at this position fails the cast in
     * the implementing constructor.
     */
    @NonNull
    public final LotteryWheelView wheelView;
    /**
     * Null until setViewModel is called. It is protected so the implementing class can store the
     * new model before it requests a rebind.
     */
    @Bindable
    protected LotteryViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable slots the implementing class tracks; it is one
     * in FragmentLotteryBindingImpl, for drawTimes. The view arguments must arrive in exactly this
     * declared order.
     */
    protected FragmentLotteryBinding(Object _bindingComponent, View _root, int _localFieldCount,
        LinearLayout btnRecord, ImageView btnSignInHistory, ImageView btnSpin,
        LinearLayout cardRules, ConstraintLayout cardTimes, ImageView ivSignInEntry,
        ImageView ivWheelBorder, TextView tvTimesLabel, TextView tvTimesValue,
        FrameLayout wheelContainer, LotteryWheelView wheelView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnRecord = btnRecord;
        this.btnSignInHistory = btnSignInHistory;
        this.btnSpin = btnSpin;
        this.cardRules = cardRules;
        this.cardTimes = cardTimes;
        this.ivSignInEntry = ivSignInEntry;
        this.ivWheelBorder = ivWheelBorder;
        this.tvTimesLabel = tvTimesLabel;
        this.tvTimesValue = tvTimesValue;
        this.wheelContainer = wheelContainer;
        this.wheelView = wheelView;
    }

    /**
     * Implementations store the model, mark it dirty and schedule a rebind, so views are updated
     * on the next binding pass rather than inside this call.
     */
    public abstract void setViewModel(@Nullable LotteryViewModel viewModel);

    @Nullable
    public LotteryViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses the default binding component. Passing attachToRoot false makes root serve only as the
     * source of layout params, leaving the caller to add the view.
     */
    @NonNull
    public static FragmentLotteryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentLotteryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentLotteryBinding>inflateInternal(inflater, R.layout.fragment_lottery, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the returned root view is detached and gets no layout params
     * from a container.
     */
    @NonNull
    public static FragmentLotteryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentLotteryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<FragmentLotteryBinding>inflateInternal(inflater, R.layout.fragment_lottery, null, false, component);
    }

    /**
     * Wraps a view inflated from fragment_lottery by other means. The cast in the two-argument
     * overload relies on the view coming from that layout.
     */
    @NonNull
    public static FragmentLotteryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentLotteryBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentLotteryBinding)bind(component, view, R.layout.fragment_lottery);
    }
}
