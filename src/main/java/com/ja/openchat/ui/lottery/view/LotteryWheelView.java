/*
 * Draws a single disc in one fixed colour, centred and as large as the view's shorter side allows.
 */
package com.ja.openchat.ui.lottery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The lottery wheel, a plain placeholder: one solid disc. */
public class LotteryWheelView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LotteryWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFF5A623);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side: a 400 by 300 view gets a disc at (200, 150) with
        // radius 150.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
