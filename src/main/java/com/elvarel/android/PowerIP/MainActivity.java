/*
 * Runs a watch-side macro remote that talks to the phone over the Wearable MessageApi. Each time
 * the activity resumes it asks the phone for the macro list, waits up to MACRO_TIMEOUT seconds,
 * then shows the nicknames in a WearableListView. Tapping an entry sends its number to the phone
 * and waits for a running confirmation. Incoming phone messages, handled on the UI thread, move
 * the screen between waiting, list and status. where_am_i and running_macro are shared between the
 * UI thread and the timeout threads, which poll them to decide whether to give up.
 */
package com.elvarel.android.PowerIP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class MainActivity extends Activity implements MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks, WearableListView.ClickListener {


    private GoogleApiClient mGoogleApiClient;

    /**
     * Filled by the /sending_macros handler and read by the list setup and by onClick, which index
     * its arrays by list position.
     */
    final Macro_config macros = new Macro_config();

    /**
     * Created during construction on the main thread, so background timeout threads can post the
     * exit runnables through it to run on the UI thread.
     */
    final Handler mHandler = new Handler();

    /**
     * Volatile because timeout threads poll it while the UI thread changes it; the /running_macro
     * and /finished_macro messages are ignored unless it is 3.
     */
    volatile int where_am_i = 0; // 1 = wait for macros
                                // 2 = main screen
                                // 3 = doing a macro

    volatile boolean running_macro = false;

    /**
     * Counted in one-second sleeps, so each wait lasts about eight seconds.
     */
    static final int MACRO_TIMEOUT = 8;


    // Create a Runnable to show a toast and quit (this is in case we can't connect to the phone)
    final Runnable mExitToastCallback = new Runnable() {
        public void run() {
            toast("No connection");
            finish();
        }
    };


    // Create a Runnable to quit
    final Runnable mExitCallback = new Runnable() {
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once; connect and disconnect are then driven by the lifecycle methods below.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();

    }



    @Override
    public void onStart() {
        super.onStart();

        wear_connect();

    }




    @Override
    public void onStop() {
        super.onStop();

        wear_disconnect();

    }


    @Override
    protected void onResume() {
        super.onResume();

        wear_connect();

        // Runs on every resume, so the list is re-requested each time the activity returns to the
        // foreground.
        fetch_macros();

    }


    @Override
    protected void onPause() {
        super.onPause();

        // Also removes the message listener, so phone messages are not handled while paused.
        wear_disconnect();

    }




    void fetch_macros() {


       where_am_i = 1;
        // The wait screen stays until /sending_macros arrives or the timeout thread exits.
        setContentView(R.layout.activity_wait);


        // Request latest macros from phone
        WearSendMessageToPhone("/request_macros", "");


        // Start timeout.
        // At the end of the specified timeout, if still supposed to be waiting for macros, will exit with a message

        new Thread(new Runnable() {
            public void run() {

                int counter = 0;
                try {

                    // The loop stops early once where_am_i leaves 1, for example when the macros
                    // arrive after three seconds and do_main_screen sets it to 2.
                    while ((counter < MACRO_TIMEOUT) && (where_am_i == 1)) {       // Timeout periods 8 seconds when waiting for macros
                        counter++;
                        Thread.sleep(1000);                                // 1000ms = 1 second
                    }
                }
                catch (Exception e) {}

                // Both checks are needed: in the three-second example counter is 3 and where_am_i
                // is 2, so nothing is posted. An interrupt is swallowed, leaves counter below 8,
                // and also skips the exit.
                if ((counter >= MACRO_TIMEOUT) && (where_am_i == 1)) {
                    mHandler.post(mExitToastCallback);
                }
            }
        }).start();
    }


    void do_main_screen() {

       where_am_i = 2;

       setContentView(R.layout.activity_main);

       // The list view lives inside the stub's round or square layout, so it can only be looked up
       // once the stub reports the layout as inflated.
       WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
               set_up_list();
            }
        });

    }

    void set_up_list() {
        // Counts only the leading run of defined entries, so element i is always macro i, which
        // lets onClick use the tag as an index.
        int number_of_macros = macros.number_of_macros();

        String[] elements = new String[number_of_macros];

        for (int counter=0; counter < number_of_macros; counter++) {
            elements[counter] = macros.macro_nickname[counter];
        }
        WearableListView listView = (WearableListView) findViewById(R.id.wearable_list);
        listView.setAdapter(new Adapter(this, elements));
        listView.setClickListener(this);
    }

    @Override
    public void onClick(WearableListView.ViewHolder v) {
        final Integer tag = (Integer) v.itemView.getTag();

        // A wear prompt of "1" asks for confirmation first; Cancel closes the dialog without
        // sending anything.
        if (macros.macro_wearprompt[tag].equals("1")) {
            AlertDialog.Builder dlgConfirm = new AlertDialog.Builder(this);
            dlgConfirm.setMessage("");
            dlgConfirm.setTitle(macros.macro_nickname[tag]);
            dlgConfirm.setPositiveButton("Go", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    start_macro(macros.macro_number[tag]);
                }
            });

            dlgConfirm.setNegativeButton("Cancel", null);
            dlgConfirm.setCancelable(true);

            dlgConfirm.create().show();

        } else {

            start_macro(macros.macro_number[tag]);
        }

    }

    @Override
    public void onTopEmptyRegionClick() {

    }




    void start_macro(String macro_reference) {

        // Setting state 3 before sending lets the phone's running and finished replies be
        // accepted.
        where_am_i = 3;
        setContentView(R.layout.activity_status);


            WearSendMessageToPhone("/execute_macro", macro_reference);


            // Start timeout.
            // At the end of the specified timeout, if the phone still hasn't confirmed the macro is running, will exit with a message

            new Thread(new Runnable() {

                public void run() {

                    int counter = 0;
                    try {

                        // Ends early when the phone confirms with /running_macro or the state
                        // changes; running_macro is only cleared again after a finish.
                        while ((counter < MACRO_TIMEOUT) && (!running_macro) && (where_am_i == 3)) {       // Timeout periods 8 seconds when waiting for "running_macro"
                            counter++;
                            Thread.sleep(1000);                                         // 1000ms = 1 second
                        }
                    }
                    catch (Exception e) {
                    }

                    if ((counter >= MACRO_TIMEOUT) && (!running_macro) && (where_am_i == 3)) {
                        running_macro = false;
                        // Posted because toast and finish must run on the UI thread.
                        mHandler.post(mExitToastCallback);
                    }
                }
            }).start();
        }



        void toast(String toast_text) {
            Context context = getApplicationContext();
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, toast_text, duration);
            toast.show();
        }


        void wear_connect() {

            mGoogleApiClient.connect();

        }


        void wear_disconnect() {

            // Guarded so a client that never connected, or is already disconnected, is left alone;
            // the listener is removed before the connection goes away.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) { // Unregister the listener to the API client

                Wearable.MessageApi.removeListener(mGoogleApiClient, this);

                // Disconnect from API client.
                mGoogleApiClient.disconnect();
            }

        }



        // Send a message to the phone
        private void WearSendMessageToPhone (final String path, final String text) {
            // await blocks, so node lookup and sending run on a new thread. The text goes to every
            // connected node as getBytes() in the default charset, and the send results are
            // ignored.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                    for (Node node : nodes.getNodes()) {
                        MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, text.getBytes()).await();
                    }
                }
            }).start();
        }




        // Start listening once connected to phone
        @Override
        public void onConnected(Bundle bundle) {

              // The listener can only be added once connected; wear_disconnect removes it again.
              Wearable.MessageApi.addListener(mGoogleApiClient, this);

        }

        @Override
        public void onConnectionSuspended(int i) {

        }




        // Process messages from phone
        @Override
        public void onMessageReceived(final MessageEvent messageEvent) {
            // Wraps all handling in a runnable on the UI thread, since it changes views and calls
            // setContentView.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    // Phone can tell the watch it is running a macro
                    if ((messageEvent.getPath().equalsIgnoreCase( "/running_macro")) && (where_am_i == 3)) {
                        running_macro = true;
                        // statustext exists only in the status layout; if the lookup fails, the
                        // exception is swallowed and the text is not updated.
                        try {
                            ((TextView) findViewById(R.id.statustext)).setText("Macro running");
                        }
                        catch (Exception e) {
                        }

                    }



                    // Phone can tell the watch the macro has finished


                    if ((messageEvent.getPath().equalsIgnoreCase( "/finished_macro")) && (where_am_i == 3)) {

                        try {
                            ((TextView) findViewById(R.id.statustext)).setText("Macro finished");
                        }
                        catch (Exception e) {
                        }


                        // Set from the first character of the macro string in load: "1" means
                        // exit.
                        if (macros.exit_when_done) {

            		/* Create a thread that will sleep for two seconds and then
            		 * tell the UI thread to exit */

                            Thread t = new Thread () {
                                public void run () {
                                    try {
                                        // The two-second pause keeps "Macro finished" visible
                                        // before the exit is posted to the UI thread.
                                        Thread.sleep(2000);       // 2000ms = 2 seconds
                                    }
                                    catch (Exception e) {}

                                    running_macro = false;
                                    mHandler.post(mExitCallback);
                                }
                            };
                            t.start();

                        } else {

                            running_macro = false;

                            // Goes back to the wait screen and re-requests the list, so the watch
                            // shows fresh macros after each run.
                            fetch_macros();

                        }
                    }


                    // Phone can explicitly disable the watch

                    if (messageEvent.getPath().equalsIgnoreCase( "/disabled")) {

                        toast ("Disabled");
                        finish();

                    }



                    // Macro config sent from phone
                    if (messageEvent.getPath().equalsIgnoreCase( "/sending_macros")) {

                        // For example, "1,5¬Lights¬1¬" sets exit_when_done, and macro 0 gets
                        // number "5", nickname "Lights" and a wear prompt, so the count is 1. A
                        // failed load blanks everything, so the count is 0 and the app exits.
                        macros.load(new String(messageEvent.getData()));

                        if (macros.number_of_macros() == 0) {
                            toast("No Wear macros!");
                            finish();
                        }
                        else
                        {
                            do_main_screen();
                        }
                    }


                    // Phone can send textual information for the screen...
                    if (messageEvent.getPath().equalsIgnoreCase( "/sending_message")) {

                        // The payload is decoded in the default charset and shown as a long toast,
                        // whatever screen is current.
                        toast(new String(messageEvent.getData()));
                    }

                }
            });
        }
}
