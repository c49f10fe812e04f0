package com.privelor.wekings;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
