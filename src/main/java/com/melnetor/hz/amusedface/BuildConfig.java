package com.melnetor.hz.amusedface;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
