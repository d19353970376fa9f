/*
 * Launcher that resets the shared tracker on each launch, opens MainActivity and finishes itself,
 * so it never stays on the back stack.
 */
package com.quatera.mingle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quatera.pokey.Tracker;

/**
 * The launcher: creates the tracker and opens the main screen.
 */
public class LoginActivity extends Activity
{
    /**
     * Shared with the screens through getTracker; it is null until this activity has been created
     * once, and each launch replaces it with a new instance.
     */
    private static Tracker tracker;

    public static Tracker getTracker()
    {
        return tracker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built on the application context, so the tracker outlives this short-lived activity.
        tracker = new Tracker(getApplicationContext());
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
