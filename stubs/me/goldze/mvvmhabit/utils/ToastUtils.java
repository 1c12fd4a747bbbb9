package me.goldze.mvvmhabit.utils;

import android.widget.Toast;

import com.blankj.utilcode.util.Utils;

/** STAND-IN for MVVMHabit's ToastUtils (me.goldze.mvvmhabit, not served). */
public class ToastUtils {
    public static void showShort(CharSequence text) {
        Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show();
    }
}
