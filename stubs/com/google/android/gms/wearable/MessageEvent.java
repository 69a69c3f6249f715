// Stand-in for the Wear message layer's MessageEvent (see Wearable): one message as its receiver gets it.
package com.google.android.gms.wearable;

/**
 * Lacks the real getRequestId().
 */
public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
