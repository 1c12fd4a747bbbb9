package com.lxj.xpopup.interfaces;

/** STAND-IN for XPopup's list selection listener (see com.lxj.xpopup.XPopup). */
public interface OnSelectListener {
    void onSelect(int position, String text);
}
