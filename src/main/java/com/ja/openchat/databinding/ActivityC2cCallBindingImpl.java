/*
 * Builds the call screen's binding from an inflated root. mapBindings walks the root once and
 * fills a 29-slot array, slot 0 being the root matched by its tag and slots 1 to 28 the views
 * whose ids sViewsWithIds lists; the private constructor casts each slot and hands them to the
 * parent. Two dirty bits track work, 0x1 for a new view model and 0x2 for a full invalidate, and
 * executeBindings only clears them.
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
import com.ja.openchat.viewmodels.C2CActivityViewModel;

/**
 * Every view but the root (slot 0, found by its tag) is found by its id. There are no
 * expressions, so a rebind has nothing to write: the view model is only stored.
 */
public class ActivityC2cCallBindingImpl extends ActivityC2cCallBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view id to array slot; each slot number here must be the index that the private
     * constructor casts to that view's type.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Starts with every bit set, and the constructor's invalidateAll replaces that with 0x2 before
     * any rebind runs.
     */
    private long mDirtyFlags = -1L;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bkImageView, 1);
        sViewsWithIds.put(R.id.videoCallLayout, 2);
        sViewsWithIds.put(R.id.videoCall_BigVideoView, 3);
        sViewsWithIds.put(R.id.videoCall_FitContent, 4);
        sViewsWithIds.put(R.id.videoCall_SmallVideoView, 5);
        sViewsWithIds.put(R.id.videoCall_HeaderImageView, 6);
        sViewsWithIds.put(R.id.videoCall_DisplaynameText, 7);
        sViewsWithIds.put(R.id.videoCall_StateText, 8);
        sViewsWithIds.put(R.id.videoCall_TimeText, 9);
        sViewsWithIds.put(R.id.voiceCallLayout, 10);
        sViewsWithIds.put(R.id.voiceCall_HeaderImageView, 11);
        sViewsWithIds.put(R.id.voiceCall_DisplaynameText, 12);
        sViewsWithIds.put(R.id.voiceCall_StateText, 13);
        sViewsWithIds.put(R.id.voiceCall_TimeText, 14);
        sViewsWithIds.put(R.id.videoCall_SubstituteImage, 15);
        sViewsWithIds.put(R.id.videoCall_SubstituteVideo, 16);
        sViewsWithIds.put(R.id.iv_bar_back, 17);
        sViewsWithIds.put(R.id.toolbarVideoLayout, 18);
        sViewsWithIds.put(R.id.toolbarVideoToggleCamera, 19);
        sViewsWithIds.put(R.id.toolbarVideoPickMedia, 20);
        sViewsWithIds.put(R.id.toolbarVideoHangup, 21);
        sViewsWithIds.put(R.id.toolbarAudioLayout, 22);
        sViewsWithIds.put(R.id.toolbarAudioMute, 23);
        sViewsWithIds.put(R.id.toolbarAudioHangup, 24);
        sViewsWithIds.put(R.id.toolbarAudioSpeaker, 25);
        sViewsWithIds.put(R.id.toolbarIncomingLayout, 26);
        sViewsWithIds.put(R.id.toolbarIncomingHangup, 27);
        sViewsWithIds.put(R.id.toolbarIncomingAccept, 28);
    }

    public ActivityC2cCallBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 29 slots: the root at 0 plus the 28 ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    private ActivityC2cCallBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[24]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.ImageView) bindings[28]
            , (android.widget.TextView) bindings[27]
            , (android.widget.LinearLayout) bindings[26]
            , (android.widget.TextView) bindings[21]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[19]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.TextView) bindings[7]
            , (android.widget.FrameLayout) bindings[4]
            , (com.ja.openchat.views.UserAvatarView) bindings[6]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.VideoView) bindings[16]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[12]
            , (com.ja.openchat.views.UserAvatarView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // The layout tag has served to find the root, so it is cleared; setRootTag then links the
        // root to this binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests a first rebind, so hasPendingBindings is true until
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigned rather than OR-ed, so a pending 0x1 is folded into the full invalidate.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only BR.viewModel, id 3, is accepted; any other id, such as _all, returns false with
        // nothing set.
        if (BR.viewModel == variableId) {
            setViewModel((C2CActivityViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(@Nullable C2CActivityViewModel viewModel) {
        // The field is written before the flag is raised; notifyPropertyChanged tells listeners on
        // this binding, and requestRebind schedules executeBindings, which clears the flag.
        this.mViewModel = viewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is registered, so no change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Runs under the same lock as the writers of mDirtyFlags, so hasPendingBindings turns
            // false only once this has run.
            mDirtyFlags = 0;
        }
    }
}
