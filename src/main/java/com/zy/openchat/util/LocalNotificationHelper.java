/*
 * Plays the default ringtone and a repeating vibration for an incoming call, keeping each in a
 * static field so that stopIncoming can end both. Starting either one first stops its previous
 * instance, so repeated calls don't stack two rings or two vibrations.
 */
package com.zy.openchat.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/** The incoming-call alert: the ringtone and the vibration, stopped together. */
public class LocalNotificationHelper {
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    public static void playIncoming(Context context) {
        stopRing();
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public static void PhoneVibrator(Context context) {
        if (vibrator != null) {
            vibrator.cancel();
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Repeat index 1 loops from the first 1000 ms entry: buzz for one second, pause for
            // one second, and so on until cancel.
            vibrator.vibrate(VIBRATE_PATTERN, 1);
        }
    }

    public static void stopIncoming() {
        stopRing();
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    private static void stopRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
