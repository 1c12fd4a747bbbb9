package com.ja.openchat;

/** Data-binding variable ids. */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 3;
}
