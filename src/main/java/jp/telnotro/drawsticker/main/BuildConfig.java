package jp.telnotro.drawsticker.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
