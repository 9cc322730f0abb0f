package com.PelvoVan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
