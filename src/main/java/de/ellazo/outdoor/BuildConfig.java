package de.ellazo.outdoor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
