/*
 * Binds the screen to TrackerService with BIND_AUTO_CREATE, which creates the service if needed;
 * the connection callbacks are empty because the binder offers nothing to call. isBound reports
 * the flag set by bind and unbind, not the connection's actual state.
 */
package com.quatera.pokey.communication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quatera.pokey.TrackerService;

/**
 * Keeps the screen bound to the tracker service.
 */
public class ServiceConnector {

    private final Context context;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public ServiceConnector(Context context) {
        this.context = context;
    }

    public void bind() {
        context.bindService(new Intent(context, TrackerService.class), connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbind() {
        context.unbindService(connection);
        bound = false;
    }

    public boolean isBound() {
        return bound;
    }
}
