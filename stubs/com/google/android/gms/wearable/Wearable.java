// Stand-in for the Wear message layer of Google Play services, which joins a paired phone and watch; these
// machines have neither, nor the Play services app. It carries messages in one process as the paired
// devices would:
// - the phone's node is each created WearableListenerService (it joins in onCreate, leaves in onDestroy);
// - the watch's node is a connected GoogleApiClient that added a MessageListener;
// - getConnectedNodes lists the other side's nodes (a client made with a WearableListenerService as its
//   context is on the phone's side and has that service's node);
// - sendMessage delivers to the named node only, in order on one background thread, with the sender's
//   node id as source. It makes up no message.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Wearable {

    public static final Api API = new Api();

    static final Layer layer = new Layer();

    public static final MessageApi MessageApi = layer;

    public static final NodeApi NodeApi = layer;

    static final class Layer implements MessageApi, NodeApi {
        private final Map<String, WearableListenerService> phones = new ConcurrentHashMap<>();
        private final Map<GoogleApiClient, Set<MessageListener>> watches = new ConcurrentHashMap<>();
        private final ExecutorService delivery = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "wear-message-layer");
            thread.setDaemon(true);
            return thread;
        });

        /**
         * Node ids are the hex identity hash of the service or client, whereas the real layer uses
         * device ids.
         */
        static String id(Object node) {
            return Integer.toHexString(System.identityHashCode(node));
        }

        static boolean on_phone(GoogleApiClient client) {
            return client.getContext() instanceof WearableListenerService;
        }

        static String local_node(GoogleApiClient client) {
            return on_phone(client) ? id(client.getContext()) : id(client);
        }

        void join(WearableListenerService service) {
            phones.put(id(service), service);
        }

        void leave(WearableListenerService service) {
            phones.remove(id(service));
        }

        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
            watches.computeIfAbsent(client, c -> new CopyOnWriteArraySet<>()).add(listener);
        }

        @Override
        public void removeListener(GoogleApiClient client, MessageListener listener) {
            Set<MessageListener> listeners = watches.get(client);
            if (listeners != null) listeners.remove(listener);
        }

        private List<String> other_side(GoogleApiClient client) {
            List<String> ids = new ArrayList<>();
            if (!client.isConnected()) return ids;
            if (!on_phone(client)) {
                ids.addAll(phones.keySet());
            } else {
                for (Map.Entry<GoogleApiClient, Set<MessageListener>> watch : watches.entrySet()) {
                    if (watch.getKey().isConnected() && !watch.getValue().isEmpty()) ids.add(id(watch.getKey()));
                }
            }
            return ids;
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            List<Node> nodes = new ArrayList<>();
            for (String node_id : other_side(client)) {
                nodes.add(() -> node_id);
            }
            return new PendingResult<>(() -> nodes);
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            // A send to a node that is not on the other side is dropped, and the result still
            // reports nothing, unlike the real call, whose status shows the failure.
            if (other_side(client).contains(nodeId)) {
                String source = local_node(client);
                byte[] copy = data.clone();
                MessageEvent event = new MessageEvent() {
                    public String getPath() { return path; }
                    public byte[] getData() { return copy; }
                    public String getSourceNodeId() { return source; }
                };
                delivery.execute(() -> deliver(nodeId, event));
            }
            return new PendingResult<>(new SendMessageResult() { });
        }

        // The receiver is looked up again on delivery: a node that left or disconnected meanwhile gets nothing.
        private void deliver(String nodeId, MessageEvent event) {
            WearableListenerService phone = phones.get(nodeId);
            if (phone != null) {
                phone.onMessageReceived(event);
                return;
            }
            for (Map.Entry<GoogleApiClient, Set<MessageListener>> watch : watches.entrySet()) {
                if (id(watch.getKey()).equals(nodeId) && watch.getKey().isConnected()) {
                    for (MessageListener listener : watch.getValue()) listener.onMessageReceived(event);
                }
            }
        }
    }
}
