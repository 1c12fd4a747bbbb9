package com.zy.openchat.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeConvertUtils {
    /** Date and time to the second, e.g. "2023-11-14 22:13:20". */
    public static String formatDate9(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
