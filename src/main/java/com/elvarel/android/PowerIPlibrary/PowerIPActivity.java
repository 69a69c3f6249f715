/*
 * Starts the phone side. onCreate installs TopExceptionHandler as the default uncaught-exception
 * handler, sets the server config's Lite flag from settings, and loads the server and macro
 * configs, the macro config holding this activity as main_activity. It then binds
 * PowerIPMacroService. When the binding connects, the activity registers itself as the service's
 * callbacks, and onDestroy unbinds.
 */
package com.elvarel.android.PowerIPlibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * The phone start: installs the crash handler, loads the server and macro files and binds
 * PowerIPMacroService. The phone's main screen is not part of these files.
 */
public class PowerIPActivity extends Activity implements ServiceCallbacks {

    final Server_config servers = new Server_config();
    final Macro_config macros = new Macro_config();
    /**
     * Set only by the connection callbacks: null until the service connects and again after it
     * disconnects.
     */
    PowerIPMacroService macro_service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            macro_service = ((PowerIPMacroService.PowerIPMacroServiceBinder) service).getService();
            macro_service.setCallbacks(PowerIPActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            macro_service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        // Defaults to false when LiteVersion was never written.
        servers.running_lite = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LiteVersion", false);
        servers.initialise(this);
        macros.main_activity = this;
        macros.initialise(this);

        // BIND_AUTO_CREATE creates the service if needed, and the binding lasts until the
        // unbindService in onDestroy.
        bindService(new Intent(this, PowerIPMacroService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    // Requests from the macro service are for the phone's main screen, which is not part of these files.
    @Override
    public void request_from_service() {
    }
}
