package com.lxj.xpopup.core;

/** STAND-IN for XPopup's popup base (see com.lxj.xpopup.XPopup). */
public abstract class BasePopupView {
    public abstract BasePopupView show();
}
