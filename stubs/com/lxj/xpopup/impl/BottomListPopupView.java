package com.lxj.xpopup.impl;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/** STAND-IN for XPopup's bottom list (see com.lxj.xpopup.XPopup): a real list dialog. */
public class BottomListPopupView extends BasePopupView {
    private final Context context;
    private final CharSequence title;
    private final String[] data;
    private final OnSelectListener listener;

    public BottomListPopupView(Context context, CharSequence title, String[] data, OnSelectListener listener) {
        this.context = context;
        this.title = title;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public BasePopupView show() {
        // A plain centered AlertDialog list stands in for XPopup's list popup, which rises from
        // the screen's bottom.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(data, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onSelect(which, data[which]);
                    }
                })
                .show();
        return this;
    }
}
