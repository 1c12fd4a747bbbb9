package io.agora.rtc.video;

/** STAND-IN for Agora RTC v3's AgoraVideoFrame, a frame pushed to the external video source. */
public class AgoraVideoFrame {
    public static final int FORMAT_RGBA = 4;
    public static final int BUFFER_TYPE_BUFFER = 1;

    public int format;
    public int stride;
    public int height;
    public byte[] buf;
    public long timeStamp;
}
