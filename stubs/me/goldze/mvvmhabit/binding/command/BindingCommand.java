package me.goldze.mvvmhabit.binding.command;

/** STAND-IN for MVVMHabit's BindingCommand (me.goldze.mvvmhabit, not served): an action a view runs. */
public class BindingCommand<T> {
    private final BindingAction execute;

    public BindingCommand(BindingAction execute) {
        this.execute = execute;
    }

    public void execute() {
        if (execute != null) {
            execute.call();
        }
    }
}
