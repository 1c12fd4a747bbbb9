/*
 * Exposes the views of the activity_c2c_call layout as final fields, together with the
 * C2CActivityViewModel set on it. Callers get an instance only through inflate or bind; both route
 * through the data-binding runtime to the layout mapper, which builds ActivityC2cCallBindingImpl,
 * and that subclass resolves every view and passes them to the constructor here in one fixed
 * order. The view fields never change after construction; only the view model is replaced, through
 * the subclass's setViewModel.
 */
package com.ja.openchat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ja.openchat.R;
import com.ja.openchat.viewmodels.C2CActivityViewModel;
import com.ja.openchat.views.UserAvatarView;

/**
 * Holds typed references to the views of the activity_c2c_call layout and the bound
 * C2CActivityViewModel. The layout has no expressions: the activity wires every view itself.
 */
public abstract class ActivityC2cCallBinding extends ViewDataBinding {
    /**
     * The root view is not among the fields; this one, like the rest, is taken from the subclass's
     * array of resolved views, here slot 1.
     */
    @NonNull
    public final ImageView bkImageView;
    @NonNull
    public final TextView ivBarBack;
    /**
     * The toolbarAudio fields come from slots 22 to 25 of that array, and ivBarBack from slot 17.
     */
    @NonNull
    public final TextView toolbarAudioHangup;
    @NonNull
    public final LinearLayout toolbarAudioLayout;
    @NonNull
    public final ImageView toolbarAudioMute;
    @NonNull
    public final ImageView toolbarAudioSpeaker;
    /**
     * The toolbarIncoming fields come from slots 26 to 28.
     */
    @NonNull
    public final ImageView toolbarIncomingAccept;
    @NonNull
    public final TextView toolbarIncomingHangup;
    @NonNull
    public final LinearLayout toolbarIncomingLayout;
    /**
     * The toolbarVideo fields come from slots 18 to 21.
     */
    @NonNull
    public final TextView toolbarVideoHangup;
    @NonNull
    public final LinearLayout toolbarVideoLayout;
    @NonNull
    public final TextView toolbarVideoPickMedia;
    @NonNull
    public final TextView toolbarVideoToggleCamera;
    /**
     * The videoCall fields come from slots 2 to 9, 15 and 16; a view whose class differs from the
     * field's type fails with ClassCastException in the subclass's cast, before this constructor
     * runs.
     */
    @NonNull
    public final RelativeLayout videoCallBigVideoView;
    @NonNull
    public final TextView videoCallDisplaynameText;
    @NonNull
    public final FrameLayout videoCallFitContent;
    @NonNull
    public final UserAvatarView videoCallHeaderImageView;
    @NonNull
    public final RelativeLayout videoCallLayout;
    @NonNull
    public final RelativeLayout videoCallSmallVideoView;
    @NonNull
    public final TextView videoCallStateText;
    @NonNull
    public final ImageView videoCallSubstituteImage;
    @NonNull
    public final VideoView videoCallSubstituteVideo;
    @NonNull
    public final TextView videoCallTimeText;
    /**
     * The voiceCall fields come from slots 10 to 14.
     */
    @NonNull
    public final TextView voiceCallDisplaynameText;
    @NonNull
    public final UserAvatarView voiceCallHeaderImageView;
    @NonNull
    public final LinearLayout voiceCallLayout;
    @NonNull
    public final TextView voiceCallStateText;
    @NonNull
    public final TextView voiceCallTimeText;
    /**
     * Null until setViewModel is called; the subclass writes it there and marks the binding dirty,
     * so getViewModel returns whatever was set last, or null.
     */
    @Bindable
    protected C2CActivityViewModel mViewModel;

    /**
     * Parameters follow the fields in name order, and the subclass passes its array slots in
     * exactly this order; swapping two views of the same type would still compile and bind the
     * wrong view. _localFieldCount is 0 from the subclass, since no observable field is watched.
     */
    protected ActivityC2cCallBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView bkImageView,
        TextView ivBarBack,
        TextView toolbarAudioHangup,
        LinearLayout toolbarAudioLayout,
        ImageView toolbarAudioMute,
        ImageView toolbarAudioSpeaker,
        ImageView toolbarIncomingAccept,
        TextView toolbarIncomingHangup,
        LinearLayout toolbarIncomingLayout,
        TextView toolbarVideoHangup,
        LinearLayout toolbarVideoLayout,
        TextView toolbarVideoPickMedia,
        TextView toolbarVideoToggleCamera,
        RelativeLayout videoCallBigVideoView,
        TextView videoCallDisplaynameText,
        FrameLayout videoCallFitContent,
        UserAvatarView videoCallHeaderImageView,
        RelativeLayout videoCallLayout,
        RelativeLayout videoCallSmallVideoView,
        TextView videoCallStateText,
        ImageView videoCallSubstituteImage,
        VideoView videoCallSubstituteVideo,
        TextView videoCallTimeText,
        TextView voiceCallDisplaynameText,
        UserAvatarView voiceCallHeaderImageView,
        LinearLayout voiceCallLayout,
        TextView voiceCallStateText,
        TextView voiceCallTimeText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bkImageView = bkImageView;
        this.ivBarBack = ivBarBack;
        this.toolbarAudioHangup = toolbarAudioHangup;
        this.toolbarAudioLayout = toolbarAudioLayout;
        this.toolbarAudioMute = toolbarAudioMute;
        this.toolbarAudioSpeaker = toolbarAudioSpeaker;
        this.toolbarIncomingAccept = toolbarIncomingAccept;
        this.toolbarIncomingHangup = toolbarIncomingHangup;
        this.toolbarIncomingLayout = toolbarIncomingLayout;
        this.toolbarVideoHangup = toolbarVideoHangup;
        this.toolbarVideoLayout = toolbarVideoLayout;
        this.toolbarVideoPickMedia = toolbarVideoPickMedia;
        this.toolbarVideoToggleCamera = toolbarVideoToggleCamera;
        this.videoCallBigVideoView = videoCallBigVideoView;
        this.videoCallDisplaynameText = videoCallDisplaynameText;
        this.videoCallFitContent = videoCallFitContent;
        this.videoCallHeaderImageView = videoCallHeaderImageView;
        this.videoCallLayout = videoCallLayout;
        this.videoCallSmallVideoView = videoCallSmallVideoView;
        this.videoCallStateText = videoCallStateText;
        this.videoCallSubstituteImage = videoCallSubstituteImage;
        this.videoCallSubstituteVideo = videoCallSubstituteVideo;
        this.videoCallTimeText = videoCallTimeText;
        this.voiceCallDisplaynameText = voiceCallDisplaynameText;
        this.voiceCallHeaderImageView = voiceCallHeaderImageView;
        this.voiceCallLayout = voiceCallLayout;
        this.voiceCallStateText = voiceCallStateText;
        this.voiceCallTimeText = voiceCallTimeText;
    }

    /**
     * Implemented by ActivityC2cCallBindingImpl, which also accepts the view model through
     * setVariable with BR.viewModel.
     */
    public abstract void setViewModel(@Nullable C2CActivityViewModel viewModel);

    @Nullable
    public C2CActivityViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityC2cCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates the layout, attaching it to root only when attachToRoot is true, and binds it
        // with the default component, which the mapper hands to the subclass constructor.
        return ViewDataBinding.<ActivityC2cCallBinding>inflateInternal(inflater, R.layout.activity_c2c_call, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityC2cCallBinding bind(@NonNull View view) {
        // The view must be the layout's root still carrying its layout/activity_c2c_call_0 tag:
        // the app's mapper throws RuntimeException for an untagged root and
        // IllegalArgumentException for a different tag.
        return (ActivityC2cCallBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_c2c_call);
    }
}
