package jp.oblevel.vanquish.eyewear;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
