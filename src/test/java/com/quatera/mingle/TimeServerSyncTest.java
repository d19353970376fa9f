/*
 * Tests the time sync against a real NTP daemon started once per class on the loopback port
 * ScreenTest configures, waiting until it answers before any test runs. Each sync test first
 * pushes the stored difference far off, so a real answer from this machine's own clock shows as a
 * difference near zero. Other tests cover the correction arithmetic, the unforced-sync interval
 * and keeping the old difference when the server does not answer.
 */
package com.quatera.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.sync.TimeServerSync;
import com.quatera.pokey.sync.TimeSyncHandler;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Date;

/**
 * Syncs against Debian's chrony, started on loopback as the time server.
 */
public class TimeServerSyncTest extends ScreenTest
{
    /**
     * 500,000 ms, far outside the 1000 ms tolerance of awaitDifferenceNearZero.
     */
    private static final long FAR_OFF = 500000;
    private static Process chrony;

    @BeforeClass
    public static void startTimeServer() throws Exception
    {
        File dir = Files.createTempDirectory("chrony").toFile();
        File conf = new File(dir, "chrony.conf");
        // Binds to loopback on the test port, serves its own clock at stratum 8 so it answers with
        // no upstream server, and turns off the command port.
        Files.writeString(conf.toPath(), "port " + NTP_PORT + "\nbindaddress 127.0.0.1\nallow 127.0.0.1\n"
                + "local stratum 8\ncmdport 0\npidfile " + dir + "/chronyd.pid\n");
        // -x leaves the system clock alone and -d keeps the daemon in the foreground, so destroy
        // can end it.
        chrony = new ProcessBuilder("/usr/sbin/chronyd", "-x", "-d", "-u", "root", "-f", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        NTPUDPClient probe = new NTPUDPClient();
        probe.setDefaultTimeout(200);
        // Polls with a 200 ms timeout up to 50 times, about 10 s, and rethrows the last failure if
        // the daemon never answers.
        for (int tries = 1; ; tries++)
        {
            try
            {
                probe.getTime(InetAddress.getLoopbackAddress(), NTP_PORT);
                break;
            }
            catch (IOException e)
            {
                if (tries == 50)
                {
                    throw e;
                }
            }
        }
        probe.close();
    }

    @AfterClass
    public static void stopTimeServer() throws Exception
    {
        chrony.destroy();
        // Waits for exit so the port is free before any later class starts its own daemon.
        chrony.waitFor();
    }

    private void awaitDifferenceNearZero() throws InterruptedException
    {
        // Polls up to 100 times every 100 ms, about 10 s, rather than assuming the sync is done
        // when the call returns.
        for (int i = 0; i < 100 && Math.abs(settings.getLastValidTimeDifference()) >= 1000; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(0, settings.getLastValidTimeDifference(), 1000);
    }

    @Test
    public void correctionAddsTheStoredDifference()
    {
        TimeServerSync.forceUpdateTimeDiff(app, 500);
        TimeServerSync.forceUpdateTimeDiff(app, 200);
        // The test expects forceUpdateTimeDiff to add to the stored difference, 500 + 200 = 700,
        // and correction to add it to a date, 1000 + 700 = 1700.
        assertEquals(700, TimeServerSync.getTimeDifference(app));
        assertEquals(new Date(1700), TimeServerSync.getCorrectedTime(app, new Date(1000)));
    }

    @Test
    public void syncStoresTheServersDifference() throws Exception
    {
        TimeServerSync.forceUpdateTimeDiff(app, FAR_OFF);
        // Forced, so it syncs despite the last-sync time stamped in setup.
        TimeServerSync.sync(app, true);
        awaitDifferenceNearZero();
    }

    @Test
    public void syncButtonForcesASyncThroughTheService() throws Exception
    {
        grantAccessibility();
        new Tracker(app).start(201);
        MainActivity main = launch().get();
        // Clears earlier starts so runStartedService replays the one the sync button triggers.
        shadowOf(app).clearStartedServices();
        TimeServerSync.forceUpdateTimeDiff(app, FAR_OFF);

        click(main, R.id.syncTrackerButton);
        assertEquals("Forced sync!", ShadowToast.getTextOfLatestToast());
        runStartedService();
        awaitDifferenceNearZero();
    }

    @Test
    public void unforcedSyncWaitsForTheIntervalAndAFailedSyncKeepsTheDifference()
    {
        TimeServerSync.forceUpdateTimeDiff(app, FAR_OFF);
        // The last sync was stamped now in setup, so this unforced run returns early and FAR_OFF
        // survives.
        new TimeSyncHandler(app, settings, false).run();
        assertEquals(FAR_OFF, settings.getLastValidTimeDifference());

        // One millisecond past the interval makes the age check fail, so the unforced run asks the
        // server.
        settings.setLastSyncTime(System.currentTimeMillis() - TimeSyncHandler.SYNC_INTERVAL_MILLIS - 1);
        new TimeSyncHandler(app, settings, false).run();
        assertEquals(0, settings.getLastValidTimeDifference(), 1000);

        TimeServerSync.forceUpdateTimeDiff(app, FAR_OFF);
        // Read back because forceUpdateTimeDiff adds FAR_OFF to the near-zero difference rather
        // than setting it.
        long seeded = settings.getLastValidTimeDifference();
        // Nothing listens on this port, so the request ends in an IOException that the handler
        // catches, keeping the stored difference.
        settings.setTimeServer("127.0.0.1", NTP_PORT + 1);
        new TimeSyncHandler(app, settings, true).run();
        assertEquals(seeded, settings.getLastValidTimeDifference());
    }
}
