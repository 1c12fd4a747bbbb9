/*
 * Keeps either a decoded, resized photo or a one-letter fallback, set through showUser or
 * showName, and paints one of the two in onDraw. Each setter replaces both fields and invalidates
 * the view, so the next draw shows the latest call.
 */
package com.ja.openchat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.zy.openchat.core.model.user.UserInfo;

/** A round avatar: the user's small photo when it is on disk, else the first letter of the name. */
public class UserAvatarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap photo;
    private String letter = "";

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showUser(UserInfo user, int size) {
        // The photo is read only when the small photo is reported as downloaded. Otherwise any
        // earlier photo is dropped.
        if (user != null && user.profile_photo != null && user.profile_photo.isSmallPhotoDownloaded()) {
            photo = BitmapFactory.decodeFile(user.profile_photo.localSmallPath());
            if (photo != null) {
                // Scaled to size by size pixels. A file that fails to decode leaves photo null, so
                // the letter is drawn instead.
                photo = Bitmap.createScaledBitmap(photo, size, size, true);
            }
        } else {
            photo = null;
        }
        // The letter is set even when a photo exists, so it can be drawn whenever photo is null.
        letter = user == null ? "" : initial(user.displayName());
        invalidate();
    }

    public void showName(String name) {
        photo = null;
        letter = initial(name);
        invalidate();
    }

    private static String initial(String name) {
        // Upper-cases the first character. A null or empty name gives an empty letter.
        return TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is half the smaller side. For example, a 200 by 160 view gives r 80 and a centered
        // square from x 20 to 180 and from y 0 to 160.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (photo != null) {
            canvas.drawBitmap(photo, null, new android.graphics.RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r), paint);
            return;
        }
        paint.setColor(0xFF3F7FD0);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(0xFFFFFFFF);
        // The text height follows r. The baseline sits at the center minus half of descent plus
        // ascent; since ascent is negative, this centers the glyphs vertically.
        paint.setTextSize(r);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(letter, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
