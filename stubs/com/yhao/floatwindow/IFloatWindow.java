package com.yhao.floatwindow;

import android.view.View;

/** STAND-IN for FloatWindow's window handle (see FloatWindow). */
public interface IFloatWindow {
    void show();

    void hide();

    boolean isShowing();

    View getView();
}
