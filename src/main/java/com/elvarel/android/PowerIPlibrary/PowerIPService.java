/*
 * Answers Wearable messages from a paired device. "/execute_macro" starts the PowerIPIntent
 * activity with a command built from the payload and replies "/running_macro". "/request_macros"
 * replies with the wearable macro list from Macro_config, or with "/disabled" when the needed
 * preferences are off. Other paths go to the default WearableListenerService handling.
 */
package com.elvarel.android.PowerIPlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class PowerIPService extends WearableListenerService {


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        SharedPreferences getPrefs;
        GoogleApiClient googleClient;

        Boolean handled = false;
        
        googleClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // Connects synchronously, waiting up to 30 seconds, before any path is checked; the
        // replies sent through this client depend on the connection.
        googleClient.blockingConnect(30, TimeUnit.SECONDS);
        
        if (messageEvent.getPath().equalsIgnoreCase("/execute_macro")) {
            handled = true;

            Intent intent;

            // The payload bytes are decoded with the platform default charset and appended after
            // the fixed prefix.
            String macro_ex = "#wear #macro,n" + new String(messageEvent.getData());

            intent = new Intent(this, PowerIPIntent.class);
            intent.setAction("com.elvarel.android.PowerIP.action.CONTROL");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("todo", macro_ex);
            startActivity(intent);
            
            // Sent as soon as startActivity returns, so it acknowledges the request rather than
            // completion.
            Wearable.MessageApi.sendMessage(googleClient, messageEvent.getSourceNodeId(), "/running_macro", "".getBytes());
        }

        if (messageEvent.getPath().equalsIgnoreCase("/request_macros")) {
            handled = true;

            getPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            // Both preferences default to false, so the list is sent only after both have been
            // turned on.
            if (getPrefs.getBoolean("MacrosEnabled", false) && getPrefs.getBoolean("IntentsEnabled", false)) {
                Boolean exit_when_done;
                String exit_string;

                exit_when_done = getPrefs.getBoolean("WearExitWhenDone", true);
                if (exit_when_done) {
                    // The reply begins with "1" or "0" followed by "¦", ahead of the wear_string()
                    // entries; with exit on and one macro the payload is 1¦3¬Lights¬1¬.
                    exit_string = "1¦";
                } else {
                    exit_string = "0¦";
                }

                Macro_config macros;
                String macros_string;
                macros = new Macro_config();
                // initialise sets the context that the file methods need and loads the file;
                // load() then reads it again and clears transiently_modified.
                macros.initialise(this);
                macros.load();
                macros_string = exit_string + macros.wear_string();
                Wearable.MessageApi.sendMessage(googleClient, messageEvent.getSourceNodeId(), "/sending_macros", macros_string.getBytes());                
            } else {
                Wearable.MessageApi.sendMessage(googleClient, messageEvent.getSourceNodeId(), "/disabled", "".getBytes());              
            }
        }


        // The two path checks run independently, and only a message that matches neither reaches
        // the superclass.
        if (!handled) {
            super.onMessageReceived(messageEvent);
        }
    }


    /**
     * Shows the text as a long toast using the application context.
     */
    void toast(String toast_text) {
        CharSequence text;
        int duration;

        Context context = getApplicationContext();
        text = toast_text;
        duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

}
