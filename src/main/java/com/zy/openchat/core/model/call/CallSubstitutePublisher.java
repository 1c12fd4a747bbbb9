/*
 * Feeds a still image, or a looping video, into the RTC engine's external video source from a
 * background thread. start replaces any running thread. The volatile worker field is the stop
 * signal, because the loop runs only while worker still names its own thread. Callbacks run on
 * that thread: onReady then onFrameSize once, onFrameSize again when a video frame's size changes,
 * and onError if decoding fails.
 */
package com.zy.openchat.core.model.call;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * While the camera is forbidden, pushes a picked image, or the frames of a picked video, to the
 * engine's external video source at a steady rate until stopped.
 */
public class CallSubstitutePublisher {
    public interface Callback {
        void onReady(Bitmap thumbnail, boolean isVideoReady);

        void onFrameSize(int width, int height);

        void onError();
    }

    /**
     * Integer division gives 66 ms per frame, a little over 15 frames per second.
     */
    private static final long FRAME_INTERVAL_MS = 1000 / 15;
    private final RtcEngine engine;
    private volatile Thread worker;

    public CallSubstitutePublisher(RtcEngine engine) {
        this.engine = engine;
    }

    public void start(Context appContext, Uri uri, boolean isVideo, Callback cb) {
        // Stopping first means at most one thread ever matches worker and keeps pushing.
        stop();
        Thread thread = new Thread(() -> publish(appContext, uri, isVideo, cb), "call-substitute");
        worker = thread;
        thread.start();
    }

    public void stop() {
        Thread thread = worker;
        // Clearing worker before the interrupt ends the loop at its next check even if the
        // interrupt is missed; the interrupt itself wakes a sleeping thread at once.
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void publish(Context context, Uri uri, boolean isVideo, Callback cb) {
        MediaMetadataRetriever retriever = null;
        try {
            Bitmap frame;
            long durationMs = 0;
            if (isVideo) {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration gives 0, which the Math.max in the loop raises to 1 so the
                // modulo never divides by zero.
                durationMs = duration == null ? 0 : Long.parseLong(duration);
                frame = retriever.getFrameAtTime(0);
            } else {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    frame = BitmapFactory.decodeStream(in);
                }
            }
            // The finally block still releases the retriever on this early return.
            if (frame == null) {
                cb.onError();
                return;
            }
            cb.onReady(frame, isVideo);
            cb.onFrameSize(frame.getWidth(), frame.getHeight());
            long elapsedMs = 0;
            while (worker == Thread.currentThread()) {
                // Skipped on the first pass, since the frame at time 0 is already loaded.
                if (isVideo && elapsedMs > 0) {
                    // Elapsed time wraps around the duration and is turned into microseconds. For
                    // a 10000 ms clip at 10032 ms elapsed, it asks for 32000 µs. The nearest sync
                    // frame can be the same one as before, so frames may repeat.
                    Bitmap next = retriever.getFrameAtTime(((elapsedMs % Math.max(1, durationMs)) * 1000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (next != null) {
                        if (next.getWidth() != frame.getWidth() || next.getHeight() != frame.getHeight()) {
                            cb.onFrameSize(next.getWidth(), next.getHeight());
                        }
                        frame = next;
                    }
                }
                // For an image the same bitmap is converted and pushed again on every pass.
                engine.pushExternalVideoFrame(toFrame(frame));
                Thread.sleep(FRAME_INTERVAL_MS);
                // Counts the nominal interval, not wall time, so the time spent decoding makes
                // video position lag behind real time.
                elapsedMs += FRAME_INTERVAL_MS;
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Any other failure, such as an unparsable duration or an engine error, is reported as
            // onError.
            cb.onError();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static AgoraVideoFrame toFrame(Bitmap bitmap) {
        // Other configs are copied to ARGB_8888, whose in-memory byte order is RGBA, matching the
        // format set below.
        Bitmap rgba = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // A heap buffer sized to the bitmap's bytes, so array() returns its backing array.
        ByteBuffer buffer = ByteBuffer.allocate(rgba.getByteCount());
        rgba.copyPixelsToBuffer(buffer);
        AgoraVideoFrame frame = new AgoraVideoFrame();
        frame.format = AgoraVideoFrame.FORMAT_RGBA;
        frame.buf = buffer.array();
        // Stride is given in pixels, equal to the width.
        frame.stride = rgba.getWidth();
        frame.height = rgba.getHeight();
        frame.timeStamp = System.currentTimeMillis();
        return frame;
    }
}
