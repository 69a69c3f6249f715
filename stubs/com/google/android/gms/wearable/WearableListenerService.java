// Stand-in for the Wear message layer's WearableListenerService (see Wearable): the phone's node. Android
// creates the service; it joins the message layer in onCreate and leaves it in onDestroy, and gets the
// messages sent to its node in onMessageReceived, off the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.layer.join(this);
    }

    @Override
    public void onDestroy() {
        Wearable.layer.leave(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder here, whereas the real service returns the one Play services delivers
        // messages through.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
