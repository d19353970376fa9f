package com.quatera.pokey.sync;

import android.content.Context;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.util.Debug;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Asks the NTP server named in the settings for the time and stores the difference to the
 * device's clock.
 */
public class TimeSyncHandler implements Runnable {

    /** An unforced sync asks nothing while the last valid one is younger than this. */
    public static final long SYNC_INTERVAL_MILLIS = 6 * 60 * 60 * 1000L;
    private static final int TIMEOUT_MILLIS = 5000;

    private final Settings settings;
    private final boolean forceSync;

    public TimeSyncHandler(Context ctx, Settings settings, boolean forceSync) {
        this.settings = settings;
        this.forceSync = forceSync;
    }

    @Override
    public void run() {
        if (!forceSync && System.currentTimeMillis() - settings.getLastSyncTime() < SYNC_INTERVAL_MILLIS) {
            return;
        }
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MILLIS);
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(settings.getTimeServerHost()),
                    settings.getTimeServerPort());
            info.computeDetails();
            settings.setLastValidTimeDifference(info.getOffset());
            settings.setLastSyncTime(System.currentTimeMillis());
        } catch (IOException e) {
            Debug.log("Time sync failed, keeping the last valid difference: " + e);
        } finally {
            client.close();
        }
    }
}
