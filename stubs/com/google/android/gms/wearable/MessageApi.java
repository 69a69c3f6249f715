// Stand-in for the Wear message layer's MessageApi (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface MessageApi {

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /**
     * Empty here, whereas the real result also gives a status and a request id.
     */
    interface SendMessageResult {
    }

    void addListener(GoogleApiClient client, MessageListener listener);

    void removeListener(GoogleApiClient client, MessageListener listener);

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
