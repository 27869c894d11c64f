package com.ixsarel.eatmydirt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
