/*
 * Keeps the tracker's whole state as flags and timestamps in Settings, so every Tracker instance
 * (the launcher's static one and the ones the service builds on each start and tick) reads and
 * writes the same values. start and stop change those flags and leave it to TrackerService, whose
 * tick rereads them, to keep running or stop itself. Pauses are stored as an end time on the
 * corrected clock, never as a separate flag. The device-problem helpers pair each problem with a
 * maker's settings page and three per-problem flags whose keys join a prefix with the problem
 * name.
 */
package com.quatera.pokey;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.sync.TimeServerSync;

/**
 * Starts, pauses and stops the tracking, and answers for the permissions and device settings that
 * it needs. All state lives in Settings.
 */
public class Tracker {

    /** How long a pause from the screen lasts. */
    private static final long PAUSE_MILLIS = 30 * 60 * 1000L;
    /**
     * A pause keeps RUNNING set; only PAUSE_UNTIL changes, so isRunning stays true during a pause.
     */
    public static final int REASON_PAUSE = 261;

    /**
     * Preference keys; the public ones are also read and written directly by the screens and
     * tests.
     */
    private static final String RUNNING = "running";
    private static final String START_TIME = "startTime";
    public static final String KILLED = "killed";
    private static final String PAUSE_UNTIL = "pauseUntil";
    public static final String STOP_TIME = "stopTime";
    public static final String STOP_REASON = "stopReason";

    private static final String SERVICE_PROBLEM = "ServiceProblem";
    private static final String STARTUP_PROBLEM = "StartupProblem";
    /**
     * These prefixes are concatenated with SERVICE_PROBLEM or STARTUP_PROBLEM, e.g.
     * "openedSettingsPageAt" + "ServiceProblem", giving one flag per problem.
     */
    private static final String OPENED_PAGE = "openedSettingsPageAt";
    private static final String CHANGE_OPENED_PAGE = "changeOpenedSettingsPageAt";
    private static final String SHOW_NOTIFICATION = "showNotificationAt";
    /**
     * Explicit components of the makers' own settings activities, opened directly rather than
     * through a settings action.
     */
    private static final ComponentName SERVICE_PROBLEM_PAGE = new ComponentName("com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity");
    private static final ComponentName STARTUP_PROBLEM_PAGE = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");

    /**
     * Used for system services, starting activities and the corrected clock; setContext replaces
     * it, but settings stays bound to the constructor's context.
     */
    private Context context;
    private final Settings settings;

    public Tracker(Context context) {
        this.context = context;
        settings = new Settings(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isRunning() {
        return settings.getBoolean(RUNNING);
    }

    public boolean isKilled() {
        return settings.getBoolean(KILLED);
    }

    /**
     * Reason 261 pauses a running tracker for PAUSE_MILLIS; any other reason ends a pause, marks
     * the tracker running and starts its service.
     */
    public void start(int reason) {
        if (reason == REASON_PAUSE) {
            if (isRunning()) {
                // Pausing a stopped tracker does nothing; the pause end is absolute time on the
                // corrected clock.
                settings.setLong(PAUSE_UNTIL, now() + PAUSE_MILLIS);
            }
            return;
        }
        // Any non-pause start ends a pause at once; 0 is never later than now, so isPauseTemporary
        // turns false.
        settings.setLong(PAUSE_UNTIL, 0);
        if (!isRunning()) {
            // START_TIME is written only on the stopped-to-running step, so resuming a running
            // tracker keeps its running time counting from the first start.
            settings.setLong(START_TIME, now());
            settings.setBoolean(RUNNING, true);
        }
        // The service is started on every non-pause start, even if it already runs; its
        // onStartCommand restarts the tick loop and syncs the time.
        TrackerService.start(context, reason);
    }

    public void stop(int reason) {
        // The service is not stopped here; its next tick sees RUNNING false and stops itself.
        settings.setBoolean(RUNNING, false);
        settings.setLong(PAUSE_UNTIL, 0);
        setTrackerStopTimeAndReason(reason);
    }

    public void setTrackerStopTimeAndReason(int reason) {
        settings.setLong(STOP_TIME, now());
        // The reason int is stored as a long, so readers must use getLong for it.
        settings.setLong(STOP_REASON, reason);
    }

    /** The tracker's clock: the device's time, corrected by the last time sync. */
    private long now() {
        return TimeServerSync.getCurrentCorrectedTime(context).getTime();
    }

    /** Whole seconds since the tracker was started. */
    long getRunningSeconds() {
        // Integer division floors, e.g. 90,061,999 ms since START_TIME gives 90061 s, which is 1
        // day 01:01:01.
        return (now() - settings.getLong(START_TIME)) / 1000;
    }

    public boolean isPauseTemporary() {
        return settings.getLong(PAUSE_UNTIL) > now();
    }

    public long getPauseSecondsRemaining() {
        // Rounds up to whole seconds: a fresh pause leaves 1,800,000 ms, so (1,800,000 + 999) /
        // 1000 = 1800 s; 1 ms left still shows 1 s. Once the pause is over or cleared the value is
        // negative or small and max clamps it to 0.
        return Math.max(0, (settings.getLong(PAUSE_UNTIL) - now() + 999) / 1000);
    }

    public boolean isUsageStatsPermissionGranted() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or MODE_IGNORED give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public boolean isAccessibilityPermissionGranted() {
        String enabled = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        String service = new ComponentName(context, TrackerAccessibilityService.class).flattenToString();
        // The setting is a colon-separated list of flattened component names; wrapping both sides
        // in colons matches whole entries only, so a service whose name merely starts the same way
        // does not match. An unset setting becomes ":null:", which matches nothing.
        return (":" + enabled + ":").contains(":" + service + ":");
    }

    public void openUsageStatsSetting() {
        open(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public void openAccessibilitySetting() {
        open(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /** Makers whose system kills background services. */
    public boolean isDeviceWithServiceProblem() {
        // Case-insensitive, so an upper-case manufacturer string also matches.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Makers whose system blocks apps from starting by themselves. */
    public boolean isDeviceWithStartupProblem() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void openSettingsPageAtServiceProblem() {
        openProblemPage(SERVICE_PROBLEM, SERVICE_PROBLEM_PAGE);
    }

    public void openSettingsPageAtStartupProblem() {
        openProblemPage(STARTUP_PROBLEM, STARTUP_PROBLEM_PAGE);
    }

    public boolean hasOpenedSettingsPageAtServiceProblem() {
        return settings.getBoolean(OPENED_PAGE + SERVICE_PROBLEM);
    }

    public boolean hasOpenedSettingsPageAtStartupProblem() {
        return settings.getBoolean(OPENED_PAGE + STARTUP_PROBLEM);
    }

    public void setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(boolean change) {
        settings.setBoolean(CHANGE_OPENED_PAGE + SERVICE_PROBLEM, change);
    }

    public void setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(boolean change) {
        settings.setBoolean(CHANGE_OPENED_PAGE + STARTUP_PROBLEM, change);
    }

    public void setShowServiceProblemNotificationIfNotEnteredOnce(boolean show) {
        settings.setBoolean(SHOW_NOTIFICATION + SERVICE_PROBLEM, show);
    }

    public void setShowStartupProblemNotificationIfNotEnteredOnce(boolean show) {
        settings.setBoolean(SHOW_NOTIFICATION + STARTUP_PROBLEM, show);
    }

    /** Posts a notification for each device problem whose page was asked for and never opened. */
    void notifyDeviceProblems() {
        if (isDeviceWithServiceProblem()) {
            notifyProblem(1, SERVICE_PROBLEM, SERVICE_PROBLEM_PAGE);
        }
        if (isDeviceWithStartupProblem()) {
            notifyProblem(2, STARTUP_PROBLEM, STARTUP_PROBLEM_PAGE);
        }
    }

    private void notifyProblem(int id, String problem, ComponentName page) {
        // Posts only when a caller asked for the notification and the page has not yet been
        // recorded as opened.
        if (!settings.getBoolean(SHOW_NOTIFICATION + problem) || settings.getBoolean(OPENED_PAGE + problem)) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 on a notification needs a channel; the channel is created before every
        // post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("pokey", "Tracker",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "pokey");
        } else {
            builder = new Notification.Builder(context);
        }
        // Tapping the notification starts the page directly, not through openProblemPage, so it
        // does not set the opened flag.
        Intent intent = new Intent().setComponent(page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id doubles as the PendingIntent request code, so the two problems' intents and
        // notifications stay separate.
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText("Tap to open the device setting that keeps tracking running.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }

    private void openProblemPage(String problem, ComponentName page) {
        open(new Intent().setComponent(page));
        // The opened flag, which silences notifyProblem, is recorded only when a caller enabled
        // the automatic change for this problem.
        if (settings.getBoolean(CHANGE_OPENED_PAGE + problem)) {
            settings.setBoolean(OPENED_PAGE + problem, true);
        }
    }

    private void open(Intent intent) {
        // The context may be the application or a service, and Android requires a new task to
        // start an activity from a non-activity context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
