package com.quatera.pokey.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The tracker library's stored state, kept in its own preferences so that the tracker, its
 * service and the screen see the same values.
 */
public class Settings {

    private static final String PREFS_NAME = "pokey_settings";
    private static final String LAST_VALID_TIME_DIFFERENCE = "lastValidTimeDifference";
    private static final String LAST_SYNC_TIME = "lastSyncTime";
    private static final String TIME_SERVER_HOST = "timeServerHost";
    private static final String TIME_SERVER_PORT = "timeServerPort";

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isAccessibilitySupportedByThisSdk() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Server time minus device time, in ms, from the last sync that got an answer. */
    public long getLastValidTimeDifference() {
        return getLong(LAST_VALID_TIME_DIFFERENCE);
    }

    public void setLastValidTimeDifference(long difference) {
        setLong(LAST_VALID_TIME_DIFFERENCE, difference);
    }

    /** Device time in ms of the last sync that got an answer. */
    public long getLastSyncTime() {
        return getLong(LAST_SYNC_TIME);
    }

    public void setLastSyncTime(long time) {
        setLong(LAST_SYNC_TIME, time);
    }

    public String getTimeServerHost() {
        return prefs.getString(TIME_SERVER_HOST, "pool.ntp.org");
    }

    public int getTimeServerPort() {
        return prefs.getInt(TIME_SERVER_PORT, 123);
    }

    public void setTimeServer(String host, int port) {
        prefs.edit().putString(TIME_SERVER_HOST, host).putInt(TIME_SERVER_PORT, port).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
