/*
 * Shows the state of a participation tracker (running, half running, not ready, paused or stopped)
 * and lets the user pause or resume it. onCreate must run first: it builds the static service
 * connector, takes the tracker from LoginActivity, wires the buttons and registers two local
 * broadcast receivers. Running-time broadcasts drive setStartTrackerButton, updateUi and
 * updateTimer, while the permission checks set showNotConfiguredText, which the status renderer
 * reads. Every path that finds the tracker killed ends in openKilled, which unbinds, stops the
 * tracker, opens KilledActivity and finishes this screen.
 */
package com.quatera.mingle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatera.pokey.Tracker;
import com.quatera.pokey.TrackerService;
import com.quatera.pokey.communication.ServiceConnector;
import com.quatera.pokey.configuration.Settings;
import com.quatera.pokey.util.Debug;

import java.util.Locale;

public class MainActivity extends Activity
{
    /**
     * Name of the private preferences file in which the debug stop/start toggle records a "paused"
     * boolean.
     */
    private static final String PREFS_NAME = "pokeyprefs_cli";

    /**
     * Assigned in onCreate and shown or hidden there depending on the debug UI setting;
     * setStartTrackerButton enables it through a fresh lookup of the same view id.
     */
    Button syncTrackerButton;


    /**
     * Static and replaced by a new instance in each onCreate, so every method that calls isBound,
     * bind or unbind depends on onCreate having run at least once.
     */
    private static ServiceConnector connector;

    /**
     * Static reference taken from LoginActivity in onCreate; it may be null, which is why nearly
     * every use checks it first.
     */
    private static Tracker tracker;

    /**
     * Set true by the two settings-check methods when a required permission is missing;
     * setStartTrackerButton uses it to choose between the half-running, not-ready and stopped
     * looks.
     */
    boolean showNotConfiguredText = false;
    /**
     * On SDKs that support accessibility, the first onResume after creation skips the settings
     * check and later resumes run it.
     */
    boolean alreadyCalledOnResume = false;
    /**
     * The isPauseTemporary value from the previous status render, so the settings are rechecked
     * only when the pause state flips rather than on every broadcast.
     */
    boolean pauseTemporaryStateOnPreviousButtonUpdate = false;
    /**
     * True between onResume and onPause; the running-time receiver refreshes the status views only
     * while this is set.
     */
    boolean isVisible = false;

    /**
     * Non-cancelable loading dialog built in onCreate, shown after a bind and hidden once the
     * tracker counts as running.
     */
    protected AlertDialog progressAlertDialog = null;

    /**
     * Last pause countdown read from the tracker, in seconds, written each time the paused state
     * is rendered.
     */
    long pauseTemporarySecondsRemaining = 0;

    /**
     * Static, so the last reported running time outlives this activity instance and is shared by
     * all instances.
     */
    private static long time = 0;

    /**
     * The timer views may be absent from the layout, which is why every access checks them for
     * null.
     */
    TextView daysRunningTextView;
    TextView hoursTextView;
    TextView hoursStaticTextView;
    TextView minutesTextView;
    TextView minutesStaticTextView;
    TextView secondsTextView;
    TextView secondsStaticTextView;

    /**
     * Splits the static running time in seconds into days, hours, minutes and seconds, but only in
     * debug UI builds and only while the connector is bound. For example, 90061 seconds gives 1
     * day, 1 hour, 1 minute and 1 second.
     */
    private void updateTimer()
    {
        if (BuildSettings.debugUI)
        {
            if (connector.isBound())
            {
                // Snapshot of the shared value, so all four parts derive from one reading even if
                // a broadcast updates time meanwhile.
                long timeBeforeUpdate = time;

                long days = timeBeforeUpdate / (24 * 60 * 60);
                // Each part subtracts the larger units already counted: with 90061, 90061/3600 =
                // 25, minus 24 for the one day, gives 1 hour.
                long hours = (timeBeforeUpdate / (60 * 60)) - (24 * days);
                long minutes = (timeBeforeUpdate / 60) - (24 * 60 * days) - (60 * hours);
                long seconds = timeBeforeUpdate % 60;


                if (daysRunningTextView != null)
                {
                    String dayString = String.valueOf(days) + " ";

                    // The singular label is used only for exactly one day; zero and larger counts
                    // get the plural.
                    if (days == 1)
                    {
                        dayString += getString(R.string.day);
                    }
                    else
                    {
                        dayString += getString(R.string.days);
                    }
                    daysRunningTextView.setText(dayString);
                }
                if (hoursTextView != null)
                {
                    // %02d pads to two digits, so 5 shows as "05".
                    hoursTextView.setText(String.format(Locale.getDefault(), "%02d", hours));
                }
                if (minutesTextView != null)
                {
                    minutesTextView.setText(String.format(Locale.getDefault(), "%02d", minutes));
                }
                if (secondsTextView != null)
                {
                    secondsTextView.setText(String.format(Locale.getDefault(), "%02d", seconds));
                }
            }
        }
    }

    /**
     * Shows the loading dialog. When the SDK and usage-stats condition holds and the tracker
     * exists, it is shown only if usage-stats permission is granted; in every other case it is
     * shown.
     */
    private void showProgressDialog()
    {
        boolean showDialog = true;

        // IF WE CAN QUERY USAGESTATS, ONLY SHOW THE DIALOG WHEN THE PERMISSION IS GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || TrackerService.isUsageStatsAvailable(getApplicationContext(), true))
        {
            if (tracker != null)
            {
                showDialog = tracker.isUsageStatsPermissionGranted();
            }
        }

        if (showDialog)
        {
            if (progressAlertDialog != null)
            {
                // Dismissing before showing means a call while the dialog is already up just
                // re-displays it instead of stacking anything.
                progressAlertDialog.dismiss();
                progressAlertDialog.show();
            }
        }
    }

    /**
     * Null before onCreate builds the dialog, and dismissal is only attempted while it is on
     * screen.
     */
    private void hideProgressDialog()
    {
        if (progressAlertDialog != null && progressAlertDialog.isShowing())
        {
            progressAlertDialog.dismiss();
        }
    }


    /**
     * Central status renderer, called after every state change and broadcast. It first works out
     * whether the tracker counts as running, which requires a bound connector, a non-null tracker
     * that is running and not temporarily paused, plus the permissions this SDK needs. It then
     * renders one of three looks: green running, yellow half running, or red stopped or not ready.
     */
    private void setStartTrackerButton()
    {
        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        // This local shadows the field of the same name; views are looked up again on each call.
        Button syncTrackerButton = findViewById(R.id.syncTrackerButton);



        View stoppedDot = findViewById(R.id.stoppedDot);
        View halfrunningDot = findViewById(R.id.halfrunningDot);
        View runningDot = findViewById(R.id.runningDot);
        TextView runningText = findViewById(R.id.runningText);

        TextView mainAppStatusTextView = findViewById(R.id.textViewStatus);
        TextView mainAppPauseMessage = findViewById(R.id.textViewPauseMessage);
        LinearLayout pauseTimeRemaining = findViewById(R.id.pauseTimeRemaining);

        TextView pauseMinutesRemaining = findViewById(R.id.pauseMinutesRemaining);
        TextView pauseSecondsRemaining = findViewById(R.id.pauseSecondsRemaining);

        Button stopStartButton = findViewById(R.id.toggleStopStart);


        boolean isPauseTemporary = false;

        if (tracker != null)
        {
            isPauseTemporary = tracker.isPauseTemporary();
        }

        // Baseline running flag; the SDK branches below narrow it further with permission checks.
        boolean trackerIsRunning = connector.isBound() && tracker != null && tracker.isRunning() && !isPauseTemporary;

        // CHECK ACCESSIBILITY SETTINGS
        if (Settings.isAccessibilitySupportedByThisSdk())
        {
            // The settings layout is reworked only when the pause state changed since the last
            // render, which keeps frequent broadcasts cheap.
            if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary)
            {
                checkSettingsAndUpdateUIAndUsageStats();
            }
            // On SDKs with accessibility support, both usage-stats and accessibility permissions
            // must be granted for the green state.
            trackerIsRunning = trackerIsRunning && tracker != null && tracker.isUsageStatsPermissionGranted() && (tracker.isAccessibilityPermissionGranted());
        }
        // USE THIS CHECK WHEN USAGESTATS ARE NOT AVAILABLE
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && !TrackerService.isUsageStatsAvailable(getApplicationContext(), true))
        {
            // With no usage-stats API there is no permission to check, so the only action on a
            // pause-state change is rebinding a running tracker that is unbound.
            if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary)
            {
                if (tracker != null)
                {
                    if (tracker.isRunning() && !connector.isBound())
                    {
                        connector.bind();
                    }
                }
            }
        }
        // CHECK USAGESTATS SETTINGS
        else
        {
            if (pauseTemporaryStateOnPreviousButtonUpdate != isPauseTemporary)
            {
                checkSettingsAndUpdateUIUsageStatsOnly();
            }

            // Usage stats is the only permission required on this path.
            trackerIsRunning = trackerIsRunning && tracker != null && tracker.isUsageStatsPermissionGranted();
        }

        // Updated only after the comparisons above, so the next call compares against this call's
        // pause state.
        pauseTemporaryStateOnPreviousButtonUpdate = isPauseTemporary;

        if (isPauseTemporary && tracker != null)
        {
            // show the pause message
            pauseTemporarySecondsRemaining = tracker.getPauseSecondsRemaining();

            // For example, 125 seconds remaining gives minutes 2 and seconds 5, shown as "02" and
            // "05".
            long minutesRemaining = pauseTemporarySecondsRemaining / 60;
            long secondsRemaining = pauseTemporarySecondsRemaining % 60;

            pauseMinutesRemaining.setText(String.format(Locale.getDefault(), "%02d", minutesRemaining));
            pauseSecondsRemaining.setText(String.format(Locale.getDefault(), "%02d", secondsRemaining));

            mainAppStatusTextView.setText(R.string.paused);
            mainAppPauseMessage.setVisibility(View.VISIBLE);
            pauseTimeRemaining.setVisibility(View.VISIBLE);
        }
        else
        {
            mainAppStatusTextView.setText(R.string.participating);
            mainAppPauseMessage.setVisibility(View.INVISIBLE);
            pauseTimeRemaining.setVisibility(View.INVISIBLE);
        }

        // At this point the start tracker button should be tappable
        startTrackerButton.setEnabled(true);

        // Check if the tracker is running to set the right status text
        if (trackerIsRunning)
        {
            // Green state: the connection is live, so the loading dialog is no longer needed.
            stoppedDot.setVisibility(View.GONE);
            runningDot.setVisibility(View.VISIBLE);
            hideProgressDialog();
            // The half-running dot is only toggled on accessibility-capable SDKs; elsewhere its
            // visibility is left as the layout sets it.
            if (Settings.isAccessibilitySupportedByThisSdk())
                halfrunningDot.setVisibility(View.GONE);
            runningText.setText(String.format(getResources().getString(R.string.running), getApplicationName(this)));
            runningText.setTextColor(ContextCompat.getColor(this, R.color.pokeyGreen));
            startTrackerButton.setText(R.string.pause_temporary);
            stopStartButton.setText(getString(R.string.default_stop_text));
            syncTrackerButton.setEnabled(true);
        }
        else
        {
            // Half-running state: the tracker runs, is not paused and has usage stats, yet it
            // failed the full check and the last settings check flagged missing configuration.
            if (showNotConfiguredText && tracker != null && tracker.isUsageStatsPermissionGranted() && tracker.isRunning() && !isPauseTemporary)
            {
                stoppedDot.setVisibility(View.GONE);
                if (Settings.isAccessibilitySupportedByThisSdk())
                {
                    runningDot.setVisibility(View.GONE);
                    halfrunningDot.setVisibility(View.VISIBLE);
                    hideProgressDialog();
                }
                else
                {
                    // Without accessibility support the full running dot is shown, but with the
                    // yellow half-running text.
                    runningDot.setVisibility(View.VISIBLE);
                    hideProgressDialog();
                }
                runningText.setText(String.format(getResources().getString(R.string.half_running), getApplicationName(this)));
                runningText.setTextColor(ContextCompat.getColor(this, R.color.pokeyYellow));
                startTrackerButton.setText(R.string.pause_temporary);
                stopStartButton.setText(getString(R.string.default_stop_text));
                syncTrackerButton.setEnabled(true);
            }
            else
            {
                stoppedDot.setVisibility(View.VISIBLE);
                runningDot.setVisibility(View.GONE);

                if (Settings.isAccessibilitySupportedByThisSdk())
                    halfrunningDot.setVisibility(View.GONE);

                // "Not ready" is used for a running, unpaused but misconfigured tracker;
                // everything else in this branch is shown as "stopped".
                if (tracker != null && tracker.isRunning() && showNotConfiguredText && !isPauseTemporary)
                {
                    runningText.setText(String.format(getResources().getString(R.string.not_ready), getApplicationName(this)));
                }
                else
                {
                    runningText.setText(String.format(getResources().getString(R.string.stopped), getApplicationName(this)));
                }
                runningText.setTextColor(ContextCompat.getColor(this, R.color.pokeyRed));
                startTrackerButton.setText(R.string.start);

                // The debug toggle stops a running tracker, so it offers "Stop" while the tracker
                // runs (not ready or temporarily paused) and "Start" once it is stopped.
                stopStartButton.setText(tracker != null && tracker.isRunning() ? "Stop" : "Start");
                // Forcing a sync is disabled whenever the red state is shown.
                syncTrackerButton.setEnabled(false);
            }
        }
    }

    /**
     * Returns the label of this app's own package from the package manager; it fills the format
     * placeholders in the status and dialog strings.
     */
    public String getApplicationName(Context context)
    {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * Undoes onCreate: unregisters both local receivers and releases the shared connector binding
     * if it is still held.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverKilled);
        if (connector.isBound())
        {
            connector.unbind();
        }
    }


    /**
     * Stores the reported seconds in the static field shared by all instances, then redraws the
     * timer.
     */
    public void receivedRunningTime(long time)
    {
        MainActivity.time = time;
        updateTimer();
    }

    /**
     * Handles the running-time broadcast, which serves as the periodic refresh. Status views are
     * refreshed only while visible, but the timer value is always stored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only refresh the status views while the activity is visible
            if (isVisible)
            {
                setStartTrackerButton();
                updateUi();
            }

            // A broadcast without the extra reports 0, which shows the timer as zero.
            long runningTime = intent.getLongExtra("runningTime", 0);
            receivedRunningTime(runningTime);
        }
    };

    /**
     * Handles the end-participation broadcast; it acts only if the tracker reports itself killed
     * and ignores the broadcast otherwise.
     */
    private BroadcastReceiver mMessageReceiverKilled = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Debug.log("In Main BroadcastReceiverKilled, about to check if tracker is killed ...");
            if (tracker != null && tracker.isKilled())
            {
                Debug.log("In Main BroadcastReceiverKilled, Tracker is killed ...");
                openKilled();
            }
        }
    };

    /**
     * Sets up the screen. The connector and tracker must be assigned before anything calls
     * setStartTrackerButton or openKilled. A tracker that is already killed goes straight to
     * openKilled, which skips wiring and receiver registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        syncTrackerButton = findViewById(R.id.syncTrackerButton);



        daysRunningTextView = findViewById(R.id.daysRunningTextView);
        hoursTextView = findViewById(R.id.hoursTextView);
        hoursStaticTextView = findViewById(R.id.hoursStaticTextView);
        minutesTextView = findViewById(R.id.minutesTextView);
        minutesStaticTextView = findViewById(R.id.minutesStaticTextView);
        secondsTextView = findViewById(R.id.secondsTextView);
        secondsStaticTextView = findViewById(R.id.secondsStaticTextView);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(R.layout.layout_loading_dialog);
        // Not cancelable, so the user cannot dismiss the loading dialog with back; only
        // hideProgressDialog closes it.
        alertDialog.setCancelable(false);
        progressAlertDialog = alertDialog.create();

        // A fresh connector on each creation replaces the static one left by any earlier instance.
        connector = new ServiceConnector(getApplicationContext());
        tracker = LoginActivity.getTracker();

        if (tracker != null && tracker.isKilled())
        {
            Debug.log("In Main OnCreate, Tracker is killed ...");
            openKilled();
        }
        else
        {
            // Binds to a tracker that is already running and not paused, and shows the loading
            // dialog until a status render hides it.
            if (tracker != null && tracker.isRunning() && !tracker.isPauseTemporary() && !connector.isBound())
            {
                connector.bind();
                showProgressDialog();
            }

            Button toggleButton = findViewById(R.id.startTrackerButton);
            // Toggles between temporary pause and resume. A running, unpaused tracker is started
            // with the pause reason; otherwise it is started with the other code and binding is
            // flagged. The context is set before either start call.
            toggleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (tracker != null)
                    {
                        boolean bindingNeeded = false;

                        tracker.setContext(getApplicationContext());
                        if (tracker.isRunning() && !tracker.isPauseTemporary())
                        {
                            Debug.log("PAUSE in MainActivity::setOnClickListener, TURNING ON PAUSE ");
                            tracker.start(Tracker.REASON_PAUSE);
                        }
                        else
                        {
                            Debug.log("PAUSE in MainActivity::setOnClickListener, RESUMING ");
                            bindingNeeded = true;
                            tracker.start(262);
                        }

                        // Rerenders right after the state change; binding happens afterwards and
                        // only if the resumed tracker reports running.
                        setStartTrackerButton();

                        if (bindingNeeded && tracker.isRunning() && !connector.isBound())
                        {
                            connector.bind();
                        }
                    }
                }
            });

            Button stopStartButton = findViewById(R.id.toggleStopStart);

            // The stop/start toggle and its handler exist only in debug UI builds.
            if (BuildSettings.debugUI)
            {
                stopStartButton.setVisibility(View.VISIBLE);
                stopStartButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (tracker != null)
                        {
                            boolean bindingNeeded = false;
                            SharedPreferences sp = getSharedPreferences(
                                    PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            tracker.setContext(getApplicationContext());
                            // Stop order: record the stop time and reason, drop the binding, zero
                            // the timer display, persist paused=true, and finally stop the
                            // tracker.
                            if (tracker.isRunning())
                            {
                                Debug.log("STOPSTART in MainActivity::setOnClickListener, STOP ");
                                tracker.setTrackerStopTimeAndReason(101);
                                if (connector.isBound())
                                {
                                    connector.unbind();
                                }
                                resetTimerUpdateUI();
                                editor.putBoolean("paused", true);
                                editor.apply();
                                tracker.stop(101);
                            }
                            else
                            {
                                Debug.log("STOPSTART in MainActivity::setOnClickListener, START ");
                                // The start path binds immediately and persists paused=false; the
                                // bindingNeeded check after the rerender binds only if the
                                // connector is still unbound.
                                bindingNeeded = true;
                                tracker.start(201);
                                if (!connector.isBound())
                                {
                                    connector.bind();
                                }
                                editor.putBoolean("paused", false);
                                editor.apply();
                            }
                            setStartTrackerButton();

                            if (bindingNeeded && tracker.isRunning() && !connector.isBound())
                            {
                                connector.bind();
                            }
                        }
                    }
                });
            }
            else
            {
                stopStartButton.setVisibility(View.GONE);
            }

            Button openSettingsButton = findViewById(R.id.openSettingsButton);
            if (openSettingsButton != null)
            {
                openSettingsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Debug.log("openSettingsClicked");
                        openUsageStatsSetting();
                    }
                });
            }

            Button openAccessibilitySettingsButton = findViewById(R.id.openAccessibilitySettingsButton);
            if (openAccessibilitySettingsButton != null)
            {
                openAccessibilitySettingsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Debug.log("openAccessibilitySettingsClicked");
                        openAccessibilitySetting();
                    }
                });
            }


            setStartTrackerButton();

            TextView titleHeader = findViewById(R.id.textViewTitle);
            if (titleHeader != null)
                titleHeader.setText(getApplicationName(this));

            // A single visibility value applied to all the timer views, so they appear only in
            // debug UI builds.
            int debugOption = BuildSettings.debugUI ? View.VISIBLE : View.GONE;
            if (BuildSettings.debugUI)
            {
                // In debug UI builds the separator bar is hidden.
                View v = findViewById(R.id.separatorBar);
                if (v != null)
                {
                    v.setVisibility(View.GONE);
                }
            }
            if (daysRunningTextView != null)
                daysRunningTextView.setVisibility(debugOption);
            if (hoursTextView != null)
                hoursTextView.setVisibility(debugOption);
            if (minutesTextView != null)
                minutesTextView.setVisibility(debugOption);
            if (secondsTextView != null)
                secondsTextView.setVisibility(debugOption);
            if (hoursStaticTextView != null)
                hoursStaticTextView.setVisibility(debugOption);
            if (minutesStaticTextView != null)
                minutesStaticTextView.setVisibility(debugOption);
            if (secondsStaticTextView != null)
                secondsStaticTextView.setVisibility(debugOption);

            TextView colon2 = findViewById(R.id.textView4);
            if (colon2 != null)
            {
                colon2.setVisibility(debugOption);
            }

            // The sync button is visible only in debug UI builds, and it forces a sync only when
            // the tracker is running.
            if (BuildSettings.debugUI)
            {
                syncTrackerButton.setVisibility(View.VISIBLE);
                syncTrackerButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (tracker != null)
                        {
                            if (tracker.isRunning())
                            {
                                Debug.log("Forcing sync from UI");
                                TrackerService.start(MainActivity.this.getApplicationContext(), TrackerService.REASON_FORCE_SYNC);
                                Toast.makeText(getApplicationContext(), "Forced sync!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
            else
            {
                syncTrackerButton.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || TrackerService.isUsageStatsAvailable(getApplicationContext(), true))
            {
                // The layout text is itself a format string with a placeholder for the app name;
                // each creation inflates a fresh layout, so the formatting runs once on the raw
                // text.
                TextView updateSettingsTextView2 = findViewById(R.id.updateSettingsTextView2);
                String oldMessage = updateSettingsTextView2.getText().toString();
                String newMessage = String.format(oldMessage, getApplicationName(this));
                updateSettingsTextView2.setText(newMessage);
            }

            if (Settings.isAccessibilitySupportedByThisSdk())
            {
                TextView updateSettingsTextView3 = findViewById(R.id.updateSettingsTextView3);
                String oldMessage = updateSettingsTextView3.getText().toString();
                String newMessage = String.format(oldMessage, getApplicationName(this));
                updateSettingsTextView3.setText(newMessage);
            }

            // Registered only in the non-killed branch; the running-time receiver drives the
            // periodic status and timer refresh.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("WKP_BROADCAST_RUNNING_TIME"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverKilled, new IntentFilter("WKP_BROADCAST_END_PARTICIPATION"));

            // Service-problem dialog, shown on each creation until the tracker reports that the
            // settings page was opened. The notification and auto-change flags are set before it
            // appears, and OK opens that settings page.
            if (tracker != null && tracker.isDeviceWithServiceProblem() && !tracker.hasOpenedSettingsPageAtServiceProblem())
            {
                tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);

                String message = String.format(getString(R.string.service_problem_body), getApplicationName(this));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(R.string.service_problem_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (tracker != null)
                                {
                                    tracker.openSettingsPageAtServiceProblem();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // Same pattern for the startup problem: flags are set first, and the non-cancelable
            // dialog's OK opens the tracker's startup settings page.
            if (tracker != null && tracker.isDeviceWithStartupProblem() && !tracker.hasOpenedSettingsPageAtStartupProblem())
            {
                tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);

                String message = String.format(getString(R.string.autostart_problem_body), getApplicationName(this));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setTitle(R.string.autostart_problem_title)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (tracker != null)
                                {
                                    tracker.openSettingsPageAtStartupProblem();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Marks the screen visible and sends a killed tracker to openKilled. Otherwise it rechecks
     * permissions, because the user may return from a settings page: on accessibility SDKs every
     * resume except the first, elsewhere every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        isVisible = true;
        if (tracker != null && tracker.isKilled())
        {
            Debug.log("In Main OnResume, Tracker is killed ...");
            openKilled();
        }
        else
        {
            if (Settings.isAccessibilitySupportedByThisSdk())
            {
                if (alreadyCalledOnResume)
                {
                    checkSettingsAndUpdateUIAndUsageStats();
                }
                else
                {
                    alreadyCalledOnResume = true;
                }
            }
            else
            {
                checkSettingsAndUpdateUIUsageStatsOnly();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the running-time receiver from touching status views while the screen is in the
        // background.
        isVisible = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Puts the timer views back to their default zero strings; the debug stop path calls it before
     * stopping the tracker.
     */
    public void resetTimerUpdateUI()
    {
        if (daysRunningTextView != null)
            daysRunningTextView.setText(R.string.default_days);
        if (hoursTextView != null)
            hoursTextView.setText(R.string.default_two_digit_zero);
        if (minutesTextView != null)
            minutesTextView.setText(R.string.default_two_digit_zero);
        if (secondsTextView != null)
            secondsTextView.setText(R.string.default_two_digit_zero);
    }

    /**
     * Permission check for SDKs without accessibility support. If usage stats is not granted and
     * the tracker is not paused, it flags not-configured, unbinds a running tracker and shows the
     * disabled layout in place of the timer and controls. Otherwise, including while paused
     * without the permission, it clears the flag, binds a running tracker and shows the controls.
     */
    @SuppressWarnings("deprecation")
    public void checkSettingsAndUpdateUIUsageStatsOnly()
    {
        LinearLayout timerLayout = findViewById(R.id.timerLayout);

        RelativeLayout UsageStatsDisabledLayout = findViewById(R.id.UsageStatsDisabledLayout);

        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        Button syncTrackerButton = findViewById(R.id.syncTrackerButton);

        if (tracker != null)
        {
            if (!tracker.isUsageStatsPermissionGranted() && !tracker.isPauseTemporary())
            {
                // PERMISSION IS NOT GRANTED
                showNotConfiguredText = true;
                tracker.setContext(getApplicationContext());
                if (tracker.isRunning() && connector.isBound())
                {
                    connector.unbind();
                }
                // INVISIBLE rather than GONE keeps these views' space in the layout.
                timerLayout.setVisibility(View.INVISIBLE);
                startTrackerButton.setVisibility(View.INVISIBLE);
                if (BuildSettings.debugUI)
                {
                    syncTrackerButton.setVisibility(View.INVISIBLE);
                }

                UsageStatsDisabledLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                // PERMISSION IS GRANTED
                showNotConfiguredText = false;
                tracker.setContext(getApplicationContext());
                if (tracker.isRunning() && !connector.isBound())
                {
                    connector.bind();
                }
                timerLayout.setVisibility(View.VISIBLE);
                startTrackerButton.setVisibility(View.VISIBLE);
                if (BuildSettings.debugUI)
                {
                    syncTrackerButton.setVisibility(View.VISIBLE);
                }

                UsageStatsDisabledLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    //CHECK ACCESSIBILITY SETTING
    public void checkSettingsAndUpdateUIAndUsageStats()
    {
        // Permission check for accessibility-capable SDKs. It first resets the controls to visible
        // and re-anchors the start button, so earlier warning layouts are undone. Only a running,
        // unpaused tracker missing either permission counts as not configured. In that case it
        // unbinds, hides the timer and arranges the warning layouts by SDK; otherwise it binds and
        // hides all four permission layouts.
        LinearLayout timerLayout = findViewById(R.id.timerLayout);

        RelativeLayout UsageStatsDisabledLayout = findViewById(R.id.UsageStatsDisabledLayout);
        RelativeLayout AccessibilityDisabledLayout = findViewById(R.id.AccessibilityDisabledLayout);

        RelativeLayout UsageStatsEnabledLayout = findViewById(R.id.UsageStatsEnabledLayout);
        RelativeLayout AccessibilityEnabledLayout = findViewById(R.id.AccessibilityEnabledLayout);

        View messageSeparator2 = findViewById(R.id.messageSeparator2);

        Button openSettingsButton = UsageStatsDisabledLayout.findViewById(R.id.openSettingsButton);
        Button openAccessibilitySettingsButton = AccessibilityDisabledLayout.findViewById(R.id.openAccessibilitySettingsButton);

        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        Button syncTrackerButton = findViewById(R.id.syncTrackerButton);
        Button stopStartButton = findViewById(R.id.toggleStopStart);
        TextView textViewStatus = findViewById(R.id.textViewStatus);


        if (tracker != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startTrackerButton.getLayoutParams();
            // addRule changes the params object in place; here it puts the start button back below
            // the status layout.
            params.addRule(RelativeLayout.BELOW, R.id.statusLayout); // CHANGE LAYOUT IN CASE USAGESTATS WARNING MESSAGE WAS SHOWN

            startTrackerButton.setVisibility(View.VISIBLE);
            textViewStatus.setVisibility(View.VISIBLE);

            if (BuildSettings.debugUI)
            {
                syncTrackerButton.setVisibility(View.VISIBLE);
                stopStartButton.setVisibility(View.VISIBLE);
            }

            //APP NOT CONFIGURED
            if (!(tracker.isUsageStatsPermissionGranted() && tracker.isAccessibilityPermissionGranted()) && tracker.isRunning() && !tracker.isPauseTemporary())
            {
                showNotConfiguredText = true;
                tracker.setContext(getApplicationContext());
                if (tracker.isRunning() && connector.isBound())
                {
                    connector.unbind();
                }
                timerLayout.setVisibility(View.GONE);

                // From M onward, both warning layouts are stacked with a separator; the else
                // branch covers Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    //USAGESTATS WARNING ON
                    if (!tracker.isUsageStatsPermissionGranted())
                    {
                        // With usage stats missing, all controls and the status text are hidden,
                        // and the separator and accessibility layout are chained below the
                        // usage-stats warning.
                        startTrackerButton.setVisibility(View.GONE);
                        syncTrackerButton.setVisibility(View.GONE);
                        stopStartButton.setVisibility(View.GONE);
                        textViewStatus.setVisibility(View.GONE);
                        params = (RelativeLayout.LayoutParams) messageSeparator2.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.UsageStatsDisabledLayout);
                        params = (RelativeLayout.LayoutParams) AccessibilityEnabledLayout.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.messageSeparator2);
                    }
                    // USAGESTATS SETTING ON, ACCESSIBILITY WARNING ON
                    else
                    {
                        if (!tracker.isAccessibilityPermissionGranted())
                        {
                            // With usageDialog false the helper moves the accessibility enabled
                            // layout below the stop/start toggle with a zero margin, and the
                            // usage-stats enabled layout and separator are chained after it.
                            adjustWarningDialogsLayout(R.id.statusLayout, R.id.toggleStopStart, 0, false);
                        }
                        params = (RelativeLayout.LayoutParams) UsageStatsEnabledLayout.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.toggleStopStart);
                        params = (RelativeLayout.LayoutParams) messageSeparator2.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.UsageStatsEnabledLayout);
                    }
                    // On M and later both settings buttons are enabled and drawn in white whenever
                    // the warnings are shown.
                    openSettingsButton.setEnabled(true);
                    openSettingsButton.setTextColor(Color.WHITE);
                    openAccessibilitySettingsButton.setEnabled(true);
                    openAccessibilitySettingsButton.setTextColor(Color.WHITE);
                }
                // LOLLIPOP
                else
                {
                    if (tracker.isUsageStatsPermissionGranted())
                    {
                        params = (RelativeLayout.LayoutParams) messageSeparator2.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.UsageStatsEnabledLayout);
                    }
                    // LOLLIPOP CASE: USAGESTATS SETTING OFF, HIDE THE BUTTONS
                    else
                    {
                        startTrackerButton.setVisibility(View.GONE);
                        syncTrackerButton.setVisibility(View.GONE);
                        stopStartButton.setVisibility(View.GONE);
                        // The three-argument overload targets the accessibility disabled layout,
                        // placing it below the tracker status.
                        adjustWarningDialogsLayout(R.id.statusLayout, R.id.trackerStatus, 0);
                        params = (RelativeLayout.LayoutParams) messageSeparator2.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.UsageStatsDisabledLayout);
                    }
                }

                //USAGESTATS SETTINGS
                if (tracker.isUsageStatsPermissionGranted())
                {
                    // Each permission shows exactly one of its enabled/disabled layouts, chosen by
                    // the grant state.
                    UsageStatsDisabledLayout.setVisibility(View.GONE);
                    UsageStatsEnabledLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    UsageStatsDisabledLayout.setVisibility(View.VISIBLE);
                    UsageStatsEnabledLayout.setVisibility(View.GONE);
                }

                //ACCESSIBILITY SETTINGS
                if (tracker.isAccessibilityPermissionGranted())
                {
                    AccessibilityDisabledLayout.setVisibility(View.GONE);
                    AccessibilityEnabledLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    AccessibilityDisabledLayout.setVisibility(View.VISIBLE);
                    AccessibilityEnabledLayout.setVisibility(View.GONE);
                }
            }
            //APP IS CONFIGURED
            else
            {
                // Configured path: the flag is cleared, a running tracker is rebound, and every
                // permission layout is hidden so only the timer remains.
                showNotConfiguredText = false;
                tracker.setContext(getApplicationContext());
                if (tracker.isRunning() && !connector.isBound())
                {
                    connector.bind();
                }
                timerLayout.setVisibility(View.VISIBLE);
                UsageStatsDisabledLayout.setVisibility(View.GONE);
                UsageStatsEnabledLayout.setVisibility(View.GONE);
                AccessibilityDisabledLayout.setVisibility(View.GONE);
                AccessibilityEnabledLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shortcut that always targets the accessibility disabled layout.
     */
    private void adjustWarningDialogsLayout(int statusId, int beforeStatusId, int dpOffset)
    {
        adjustWarningDialogsLayout(statusId, beforeStatusId, dpOffset, true);
    }

    /**
     * Places the start button below statusId and the chosen accessibility layout below
     * beforeStatusId, then sets that layout's top margin from dp to pixels. For example, 16 dp at
     * density 2.0 gives 32 px; the callers here pass 0, which clears the margin.
     */
    private void adjustWarningDialogsLayout(int statusId, int beforeStatusId, int dpOffset, boolean usageDialog)
    {
        Button startTrackerButton = findViewById(R.id.startTrackerButton);
        RelativeLayout accessibilityLayout = findViewById(usageDialog ? R.id.AccessibilityDisabledLayout : R.id.AccessibilityEnabledLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startTrackerButton.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, statusId);
        params = (RelativeLayout.LayoutParams) accessibilityLayout.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, beforeStatusId);
        float scale = getResources().getDisplayMetrics().density;
        params = (RelativeLayout.LayoutParams) accessibilityLayout.getLayoutParams();
        params.setMargins(0, (int) (dpOffset * scale), 0, 0);
        // setLayoutParams applies the new margin to the view.
        accessibilityLayout.setLayoutParams(params);
    }


    /**
     * Delegates to the tracker and does nothing while no tracker is present.
     */
    public void openUsageStatsSetting()
    {
        if (tracker != null)
        {
            tracker.openUsageStatsSetting();
        }
    }

    public void openAccessibilitySetting()
    {
        if (tracker != null)
        {
            tracker.openAccessibilitySetting();
        }
    }

    /**
     * Sends a killed tracker to openKilled. Otherwise, on accessibility SDKs only, it runs the
     * full permission check on the UI thread; on other SDKs it does nothing.
     */
    public void updateUi()
    {
        if (tracker != null && tracker.isKilled())
        {
            Debug.log("In Main updateUi, Tracker is killed ...");
            openKilled();
        }
        else
        {
            if (Settings.isAccessibilitySupportedByThisSdk() && tracker != null)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkSettingsAndUpdateUIAndUsageStats();
                    }
                });
            }
        }
    }

    /**
     * Ends participation on this screen: drops the binding, stops the tracker with a fixed code,
     * opens KilledActivity and finishes. Each caller checks that the tracker is non-null and
     * killed first, and onCreate assigns the connector before its call.
     */
    private void openKilled()
    {
        if (connector.isBound())
        {
            connector.unbind();
        }
        tracker.stop(104);
        Intent intent = new Intent(this, KilledActivity.class);
        startActivity(intent);
        finish();
    }
}
