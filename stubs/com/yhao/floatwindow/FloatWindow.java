package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * STAND-IN for the FloatWindow library (com.yhao.floatwindow, not served), called members only:
 * one real overlay window added to the WindowManager at the given size and place, shown, hidden
 * and destroyed. Dragging and its move styles are not rebuilt.
 */
public class FloatWindow {
    private static Window current;

    public static IFloatWindow get() {
        return current;
    }

    public static B with(Context context) {
        return new B(context.getApplicationContext());
    }

    public static void destroy() {
        if (current != null) {
            current.remove();
            if (current.listener != null) {
                current.listener.onDismiss();
            }
            current = null;
        }
    }

    public static class B {
        final Context context;
        View view;
        int width = WindowManager.LayoutParams.WRAP_CONTENT;
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        int x;
        int y;
        boolean desktopShow;
        ViewStateListener listener;

        B(Context context) {
            this.context = context;
        }

        public B setView(View view) {
            this.view = view;
            return this;
        }

        public B setWidth(int width) {
            this.width = width;
            return this;
        }

        public B setHeight(int height) {
            this.height = height;
            return this;
        }

        public B setX(int x) {
            this.x = x;
            return this;
        }

        public B setY(int y) {
            this.y = y;
            return this;
        }

        /**
         * The flag is only stored and nothing here reads it, whereas FloatWindow hides its window
         * when the app leaves the foreground unless this is true.
         */
        public B setDesktopShow(boolean show) {
            this.desktopShow = show;
            return this;
        }

        /**
         * The move type is ignored here, so the window cannot be dragged, unlike FloatWindow,
         * where it sets how the user may drag the window.
         */
        public B setMoveType(int moveType) {
            return this;
        }

        /**
         * This is ignored here, whereas FloatWindow animates the window with this duration and
         * interpolator after a drag.
         */
        public B setMoveStyle(long duration, TimeInterpolator interpolator) {
            return this;
        }

        public B setViewStateListener(ViewStateListener listener) {
            this.listener = listener;
            return this;
        }

        public void build() {
            destroy();
            current = new Window(this);
        }
    }

    private static class Window implements IFloatWindow {
        final WindowManager windowManager;
        final WindowManager.LayoutParams params;
        final View view;
        final ViewStateListener listener;
        boolean added;
        boolean showing;

        Window(B b) {
            windowManager = (WindowManager) b.context.getSystemService(Context.WINDOW_SERVICE);
            view = b.view;
            listener = b.listener;
            int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params = new WindowManager.LayoutParams(b.width, b.height, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = b.x;
            params.y = b.y;
        }

        @Override
        public void show() {
            if (!added) {
                windowManager.addView(view, params);
                added = true;
            }
            view.setVisibility(View.VISIBLE);
            showing = true;
            if (listener != null) {
                listener.onShow();
            }
        }

        @Override
        public void hide() {
            view.setVisibility(View.GONE);
            showing = false;
            if (listener != null) {
                listener.onHide();
            }
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        @Override
        public View getView() {
            return view;
        }

        void remove() {
            if (added) {
                windowManager.removeViewImmediate(view);
                added = false;
            }
            showing = false;
        }
    }
}
