package me.goldze.mvvmhabit.binding.viewadapter.view;

import android.os.SystemClock;
import android.view.View;

import me.goldze.mvvmhabit.binding.command.BindingCommand;

/** STAND-IN for MVVMHabit's view binding adapters (me.goldze.mvvmhabit, not served). */
public class ViewAdapter {
    /** A second click within this time is dropped when isThrottleFirst. */
    public static final int CLICK_INTERVAL = 1000;

    public static void onClickCommand(View view, BindingCommand clickCommand, boolean isThrottleFirst) {
        final long[] last = {-CLICK_INTERVAL};
        view.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            if (isThrottleFirst && now - last[0] < CLICK_INTERVAL) {
                return;
            }
            last[0] = now;
            if (clickCommand != null) {
                clickCommand.execute();
            }
        });
    }

    public static void onLongClickCommand(View view, BindingCommand clickCommand) {
        view.setOnLongClickListener(v -> {
            if (clickCommand != null) {
                clickCommand.execute();
            }
            return true;
        });
    }
}
