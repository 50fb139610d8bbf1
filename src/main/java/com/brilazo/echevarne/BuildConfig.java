package com.brilazo.echevarne;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
