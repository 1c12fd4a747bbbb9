package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.impl.BottomListPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * STAND-IN for the XPopup library (com.lxj.xpopup, not served), called members only: the bottom
 * list is a real list dialog whose choice is handed to the OnSelectListener.
 */
public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public BottomListPopupView asBottomList(CharSequence title, String[] data, OnSelectListener listener) {
            return new BottomListPopupView(context, title, data, listener);
        }
    }
}
