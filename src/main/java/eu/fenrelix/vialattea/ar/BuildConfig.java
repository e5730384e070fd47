package eu.fenrelix.vialattea.ar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
