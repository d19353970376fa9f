package com.quatera.mingle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown in place of the main screen once participation in the study has ended.
 */
public class KilledActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.killed_activity);
        TextView text = findViewById(R.id.killedText);
        text.setText(getString(R.string.participation_ended, getString(R.string.app_name)));
    }
}
