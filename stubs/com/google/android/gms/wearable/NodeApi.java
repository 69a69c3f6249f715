// Stand-in for the Wear message layer's NodeApi (see Wearable).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public interface NodeApi {

    interface GetConnectedNodesResult {
        List<Node> getNodes();
    }

    /**
     * The real NodeApi also offers getLocalNode.
     */
    PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client);
}
