package com.GalriMex.DerivCalcFree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
