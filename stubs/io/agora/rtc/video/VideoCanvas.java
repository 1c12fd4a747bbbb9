package io.agora.rtc.video;

import android.view.View;

/** STAND-IN for Agora RTC v3's VideoCanvas (see io.agora.rtc.RtcEngine). */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public View view;
    public int renderMode = RENDER_MODE_HIDDEN;
    public int uid;

    public VideoCanvas(View view) {
        this.view = view;
    }
}
