/*
 * Robolectric tests of the main screen, reached through the launcher as on a device. Each test
 * first sets up the usage-access mode, the accessibility setting and often starts the tracker with
 * reason 201, then launches and replays the recorded service start so the service's broadcasts
 * reach the screen. Time is moved by shifting the stored time difference that the tracker's
 * corrected clock adds, and ticks are delivered by advancing the main looper.
 */
package com.quatera.mingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.sync.TimeServerSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends ScreenTest
{
    /**
     * One minute past the 30-minute pause, so after shifting the clock by this much the pause has
     * ended.
     */
    private static final long THIRTY_ONE_MINUTES = 31 * 60 * 1000L;

    @Test
    public void launcherOpensTheStoppedStatusScreen()
    {
        MainActivity main = launch().get();

        // Fresh preferences, so the tracker the launcher created reports not running.
        assertTrue(LoginActivity.getTracker() != null && !LoginActivity.getTracker().isRunning());
        assertEquals("Mingle", main.getTitle().toString());
        assertEquals("Mingle", text(main, R.id.textViewTitle));
        assertStatus(main, R.id.stoppedDot, "Mingle is stopped", R.color.pokeyRed);
    }

    @Test
    public void statusIsHalfRunningWithoutAccessibilityAndRunningOnceGranted()
    {
        // Sets the running flag and records a service start, which runStartedService replays
        // later.
        new Tracker(app).start(201);
        ActivityController<MainActivity> screen = launch();
        MainActivity main = screen.get();
        // The test expects a loading dialog to stay up until the service has ticked.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(loading.isShowing());

        runStartedService();
        assertNotice(main, R.id.AccessibilityDisabledLayout, R.id.updateSettingsTextView3,
                "Mingle needs accessibility access to take part in the study.",
                R.id.openAccessibilitySettingsButton, android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // The first tick ran inside onStartCommand; this one is the tick posted one second later.
        nextTick();
        assertStatus(main, R.id.halfrunningDot, "Mingle is running, but needs access", R.color.pokeyYellow);
        assertFalse(loading.isShowing());

        grantAccessibility();
        // The test relies on the screen rechecking the accessibility setting when it resumes.
        screen.pause().resume();
        nextTick();
        assertStatus(main, R.id.runningDot, "Mingle is running", R.color.pokeyGreen);
        assertEquals(View.GONE, main.findViewById(R.id.AccessibilityDisabledLayout).getVisibility());
    }

    @Test
    public void missingUsageAccessShowsItsNoticeAndNotReady()
    {
        // MODE_IGNORED is not MODE_ALLOWED, so isUsageStatsPermissionGranted returns false.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        grantAccessibility();
        new Tracker(app).start(201);
        MainActivity main = launch().get();

        runStartedService();
        assertEquals(View.GONE, main.findViewById(R.id.startTrackerButton).getVisibility());
        assertNotice(main, R.id.UsageStatsDisabledLayout, R.id.updateSettingsTextView2,
                "Mingle needs usage access to take part in the study.",
                R.id.openSettingsButton, android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        nextTick();
        assertStatus(main, R.id.stoppedDot, "Mingle is not ready", R.color.pokeyRed);
        // The running flag is still set, so the debug toggle still offers Stop.
        assertEquals("Stop", text(main, R.id.toggleStopStart));
    }

    @Test
    public void mainButtonPausesForAFixedTimeThatEndsByItselfAndResumes()
    {
        grantAccessibility();
        new Tracker(app).start(201);
        MainActivity main = launch().get();
        assertStatus(main, R.id.runningDot, "Mingle is running", R.color.pokeyGreen);

        click(main, R.id.startTrackerButton);
        assertEquals("Paused", text(main, R.id.textViewStatus));
        // A fresh 30-minute pause is 1,800,000 ms, which rounds up to 1800 s, shown as 30:00.
        assertEquals("30:00", text(main, R.id.pauseMinutesRemaining) + ":" + text(main, R.id.pauseSecondsRemaining));
        assertStatus(main, R.id.stoppedDot, "Mingle is stopped", R.color.pokeyRed);

        // Moves the corrected clock 31 minutes ahead, past the pause end, without waiting.
        TimeServerSync.forceUpdateTimeDiff(app, THIRTY_ONE_MINUTES);
        runStartedService();
        assertEquals("Participating in the study", text(main, R.id.textViewStatus));
        assertStatus(main, R.id.runningDot, "Mingle is running", R.color.pokeyGreen);

        click(main, R.id.startTrackerButton);
        click(main, R.id.startTrackerButton);
        assertStatus(main, R.id.runningDot, "Mingle is running", R.color.pokeyGreen);
        // After a second pause and resume, the test expects the last service start to carry reason
        // 262.
        assertEquals(262, lastStartedReason());
    }

    @Test
    public void debugToggleStopsAndStartsTheTracker()
    {
        grantAccessibility();
        new Tracker(app).start(201);
        MainActivity main = launch().get();
        // Shifting the clock by 5 s shows that STOP_TIME uses the corrected clock: wall time plus
        // 5000, within 1000 ms.
        TimeServerSync.forceUpdateTimeDiff(app, 5000);

        click(main, R.id.toggleStopStart);
        assertFalse(LoginActivity.getTracker().isRunning());
        assertEquals(101, settings.getLong(Tracker.STOP_REASON));
        assertEquals(System.currentTimeMillis() + 5000, settings.getLong(Tracker.STOP_TIME), 1000);
        // The test expects the screen to also record the stop in its own preferences file.
        assertTrue(main.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", false));
        // Stopping is expected to unbind the screen from the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals("Start", text(main, R.id.toggleStopStart));

        click(main, R.id.toggleStopStart);
        assertTrue(LoginActivity.getTracker().isRunning());
        assertFalse(main.getSharedPreferences("pokeyprefs_cli", 0).getBoolean("paused", true));
        assertEquals(201, lastStartedReason());
        assertStatus(main, R.id.runningDot, "Mingle is running", R.color.pokeyGreen);
    }

    @Test
    public void serviceSendsTheRunningTimeUntilTheTrackerStops()
    {
        grantAccessibility();
        new Tracker(app).start(201);
        // 90061 s is 86400 + 3661, i.e. 1 day and 01:01:01 of running time.
        TimeServerSync.forceUpdateTimeDiff(app, 90061 * 1000L);
        MainActivity main = launch().get();

        TrackerService service = runStartedService();
        assertEquals("1 day", text(main, R.id.daysRunningTextView));
        assertEquals("01:01:01", text(main, R.id.hoursTextView) + ":" + text(main, R.id.minutesTextView)
                + ":" + text(main, R.id.secondsTextView));

        // Only the flag changes; the next tick sees it and the service stops itself.
        LoginActivity.getTracker().stop(101);
        nextTick();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void deviceProblemDialogOpensTheMakersPageOnce()
    {
        // Makes isDeviceWithServiceProblem true and isDeviceWithStartupProblem false.
        ShadowBuild.setManufacturer("HUAWEI");
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.service_problem_title), shadowOf(dialog).getTitle().toString());
        runService(new Intent(app, TrackerService.class));
        // One notification: only the service problem applies, and its page has not been opened
        // yet.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.huawei.systemmanager", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        int shown = ShadowDialog.getShownDialogs().size();
        // The second launch is expected to show no new dialog, because opening the page set the
        // opened flag.
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void endOfParticipationStopsTheTrackerAndShowsTheKilledScreen()
    {
        grantAccessibility();
        new Tracker(app).start(201);
        MainActivity main = launch().get();

        // Ends participation directly in the preferences; the service's tick then broadcasts it.
        settings.setBoolean(Tracker.KILLED, true);
        runStartedService();
        assertTrue(main.isFinishing());
        assertEquals(104, settings.getLong(Tracker.STOP_REASON));
        Intent killed = shadowOf(app).getNextStartedActivity();
        String message = text(Robolectric.buildActivity(KilledActivity.class, killed).setup().get(), R.id.killedText);
        assertTrue(message.contains("Mingle"));

        // Clears the reason so the relaunch below shows that the screen records 104 again itself.
        settings.setLong(Tracker.STOP_REASON, 0);
        assertTrue(launch().get().isFinishing());
        assertEquals(104, settings.getLong(Tracker.STOP_REASON));
    }

    private void assertNotice(MainActivity main, int notice, int message, String text, int button, String settingsPage)
    {
        assertEquals(View.VISIBLE, main.findViewById(notice).getVisibility());
        assertEquals(text, text(main, message));
        click(main, button);
        assertEquals(settingsPage, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Lets the running tracker service tick once more.
     */
    private static void nextTick()
    {
        // Runs the tick the service posted with a 1000 ms delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
