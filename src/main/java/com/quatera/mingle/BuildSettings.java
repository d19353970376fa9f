package com.quatera.mingle;

/**
 * Build-time switches of the app.
 */
public class BuildSettings
{
    /**
     * Shows the running timer, the stop and start toggle and the sync button on the main screen.
     */
    public static final boolean debugUI = true;
}
