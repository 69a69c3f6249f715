// Stand-in for the Wear message layer's Node (see Wearable): one end of the paired phone and watch.
package com.google.android.gms.wearable;

/**
 * Lacks the real getDisplayName() and isNearby().
 */
public interface Node {
    String getId();
}
