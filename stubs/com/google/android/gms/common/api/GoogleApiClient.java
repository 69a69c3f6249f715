// Stand-in for Google Play services' GoogleApiClient, which these machines lack (no Play services app).
// A client is connected from connect() or blockingConnect() until disconnect(); the stand-in Wear message
// layer (com.google.android.gms.wearable.Wearable) only carries messages for connected clients.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private volatile boolean connected = false;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    // Connecting needs no remote service here, so the callbacks run at once; a connected client stays as it is.
    public void connect() {
        if (connected) return;
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    /**
     * The timeout is ignored and no status comes back, whereas the real call waits up to the
     * timeout and reports success or failure.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        return new ConnectionResult();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here, whereas the real builder only lets a client use the APIs added
         * to it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
