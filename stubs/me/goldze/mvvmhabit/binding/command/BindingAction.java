package me.goldze.mvvmhabit.binding.command;

/** STAND-IN for MVVMHabit's BindingAction (see BindingCommand). */
public interface BindingAction {
    void call();
}
