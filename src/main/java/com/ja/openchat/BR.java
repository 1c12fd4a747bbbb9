package com.ja.openchat;

/** Data-binding variable ids; the bindings and the call screen use 3 for viewModel. */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 3;
}
