/*
 * Keeps a stored offset between the device clock and a reference time in Settings and adds it to
 * dates on request. sync queues a TimeSyncHandler on one background thread after cancelling the
 * previously submitted one.
 */
package com.quatera.pokey.sync;

import android.content.Context;

import com.quatera.pokey.configuration.Settings;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class TimeServerSync {

    /**
     * A single worker runs sync tasks one at a time, in submission order.
     */
    private static final ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    private static FutureTask future;

    public static long getTimeDifference(Context ctx) {
        return new Settings(ctx).getLastValidTimeDifference();
    }

    public static void forceUpdateTimeDiff(Context ctx, long timeDiff) {
        Settings settings = new Settings(ctx);
        // Adds to the stored offset instead of replacing it, so a stored 500 ms plus 200 becomes
        // 700 ms.
        settings.setLastValidTimeDifference(timeDiff + settings.getLastValidTimeDifference());
    }

    public static Date getCorrectedTime(Context ctx, Date timeToCorrect) {
        Settings settings = new Settings(ctx);
        return new Date(timeToCorrect.getTime() + settings.getLastValidTimeDifference());
    }

    public static Date getCurrentCorrectedTime(Context ctx) {
        return getCorrectedTime(ctx, new Date());
    }


    public synchronized static void sync(Context ctx, final boolean forceSync) {
        // Cancel the previously submitted sync before queueing a new one
        if (future != null) {
            // forceSync is passed as mayInterruptIfRunning, so only forced syncs interrupt a task
            // already running.
            future.cancel(forceSync);
        }

        Settings settings = new Settings(ctx);
        // Kept so the next call can cancel it.
        future = (FutureTask) executor.submit(new TimeSyncHandler(ctx, settings, forceSync));
    }

}
