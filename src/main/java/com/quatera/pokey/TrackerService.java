/*
 * A started service that every onStartCommand turns into a time sync, a check for device-problem
 * notifications and a fresh tick loop. Each tick rebuilds a Tracker from Settings, so changes made
 * elsewhere (stop, end of participation) take effect within a second. Ticks run on the main looper
 * and reach the screen through local broadcasts. START_STICKY asks the system to recreate the
 * service after it is killed.
 */
package com.quatera.pokey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatera.pokey.sync.TimeServerSync;

/**
 * Syncs the time on each start and, while the tracker runs, tells the screen its running time once
 * a second. It ends itself once the tracker is stopped or participation has ended.
 */
public class TrackerService extends Service {

    /**
     * An intent without this extra reads as reason 0, which gives an unforced sync.
     */
    public static final String EXTRA_REASON = "reason";
    public static final int REASON_FORCE_SYNC = 255;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable, so removeCallbacks can cancel the pending tick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public static void start(Context context, int reason) {
        context.startService(new Intent(context, TrackerService.class).putExtra(EXTRA_REASON, reason));
    }

    /**
     * Usage stats exist from Lollipop on; with checkSettingsScreen, the usage access settings
     * screen must also be there.
     */
    public static boolean isUsageStatsAvailable(Context context, boolean checkSettingsScreen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return !checkSettingsScreen || new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                .resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent, handled as reason 0.
        int reason = intent == null ? 0 : intent.getIntExtra(EXTRA_REASON, 0);
        TimeServerSync.sync(this, reason == REASON_FORCE_SYNC);
        new Tracker(this).notifyDeviceProblems();
        // Cancels the pending tick before ticking, so repeated starts never run two loops at once.
        handler.removeCallbacks(tick);
        tick();
        return START_STICKY;
    }

    private void tick() {
        Tracker tracker = new Tracker(this);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        boolean killed = tracker.isKilled();
        // End of participation is checked first and wins over the running flag.
        if (killed) {
            broadcasts.sendBroadcast(new Intent("WKP_BROADCAST_END_PARTICIPATION"));
        }
        if (killed || !tracker.isRunning()) {
            stopSelf();
            return;
        }
        broadcasts.sendBroadcast(new Intent("WKP_BROADCAST_RUNNING_TIME")
                .putExtra("runningTime", tracker.getRunningSeconds()));
        // Reposts itself; the loop ends only when a tick stops the service or onDestroy removes
        // it.
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An empty Binder: clients get no API, and binding only keeps the service created.
        return new Binder();
    }
}
