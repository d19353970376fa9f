/*
 * Base for the screen tests: it shares one Application and one Settings over the code's own
 * preferences, keeps every time sync on a loopback NTP port, and tracks each launched screen so
 * that teardown can destroy it. launch reproduces the launcher hop, and runService drives
 * TrackerService through create and onStartCommand and then drains the main looper.
 */
package com.quatera.mingle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quatera.pokey.TrackerService;
import com.quatera.pokey.configuration.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does and runs the tracker service as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest
{
    /** The port of the test's own NTP server on this machine. */
    protected static final int NTP_PORT = 11123;

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same preferences file the tracker and service use, so tests can seed or
     * inspect their state.
     */
    protected final Settings settings = new Settings(app);
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void keepSyncsOnThisMachine()
    {
        settings.setTimeServer("127.0.0.1", NTP_PORT);
        // With the last sync stamped now, unforced syncs skip for the six-hour interval; only
        // forced ones reach the server.
        settings.setLastSyncTime(System.currentTimeMillis());
    }

    /**
     * Ends the screens of this test, so that their receivers hear no later test's broadcasts.
     */
    @After
    public void destroyScreens()
    {
        for (ActivityController<MainActivity> screen : screens)
        {
            // Pause, stop and destroy are called in lifecycle order, so each screen's teardown
            // callbacks run.
            screen.pause().stop().destroy();
        }
    }

    protected ActivityController<MainActivity> launch()
    {
        // Creating the launcher replaces the static tracker and records the intent it started,
        // which the next line uses to build the screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        screens.add(Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup());
        return screens.get(screens.size() - 1);
    }

    protected void grantAccessibility()
    {
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.quatera.mingle/com.quatera.pokey.TrackerAccessibilityService");
    }

    protected TrackerService runService(Intent started)
    {
        // Calls onStartCommand with flags 0 and start id 1, then idles so work posted for now,
        // such as broadcasts, runs; delayed ticks wait for the looper to advance.
        TrackerService service = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    protected TrackerService runStartedService()
    {
        // Replays the next start recorded on the application, with its reason extra.
        return runService(shadowOf(app).getNextStartedService());
    }

    /** The reason of the last service start that gave one; binding records starts without. */
    protected int lastStartedReason()
    {
        int reason = 0;
        for (Intent started : shadowOf(app).getAllStartedServices())
        {
            // Passing the current value as the default makes starts without a reason keep it, e.g.
            // starts 201, none, 262 give 262.
            reason = started.getIntExtra(TrackerService.EXTRA_REASON, reason);
        }
        return reason;
    }

    protected static void idle()
    {
        // Runs only tasks already due on the main looper, without advancing time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void assertStatus(Activity activity, int dot, String status, int color)
    {
        assertEquals(View.VISIBLE, activity.findViewById(dot).getVisibility());
        assertEquals(status, text(activity, R.id.runningText));
        // Compares resolved color ints, so the color resource must match exactly.
        assertEquals(activity.getColor(color), ((TextView) activity.findViewById(R.id.runningText)).getCurrentTextColor());
    }
}
