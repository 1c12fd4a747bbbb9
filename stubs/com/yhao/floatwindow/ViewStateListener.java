package com.yhao.floatwindow;

/** STAND-IN for FloatWindow's state listener (see FloatWindow). */
public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onHide();

    void onDismiss();

    void onMoveAnimStart();

    void onMoveAnimEnd();

    void onBackToDesktop();
}
