// Stand-in for the Phoenix channels client socket: a small client of the Phoenix JSON wire protocol
// (v1 serializer, text frames {"topic","event","payload","ref"}) on nv-websocket-client and Jackson.
// Callbacks run on the websocket's threads.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Socket {

    private static final long HEARTBEAT_INTERVAL_MS = 30000;

    private final String endpoint;
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final List<IMessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    private final List<IErrorCallback> errorCallbacks = new ArrayList<>();
    /** Frames sent before the websocket opens; also the lock for open and heartbeat. */
    private final List<String> sendBuffer = new ArrayList<>();
    private final AtomicInteger ref = new AtomicInteger();
    private volatile WebSocket webSocket;
    private volatile boolean closing;
    private boolean open;
    private Timer heartbeat;
    private String failure;

    public Socket(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Opens the websocket at the given URL in the background. Pushes made before it is open are
     * sent once it opens; a failure goes to the error callbacks.
     */
    public void connect() throws IOException {
        if (webSocket != null) {
            return;
        }
        WebSocket ws = new WebSocketFactory().setConnectionTimeout(10000).createSocket(endpoint);
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                onOpen(websocket);
            }

            @Override
            public void onConnectError(WebSocket websocket, WebSocketException exception) {
                fail(exception.getMessage());
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                onClosed(closedByServer ? "Closed by server" : "Connection lost");
            }

            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                onText(text);
            }
        });
        webSocket = ws;
        ws.connectAsynchronously();
    }

    public void disconnect() {
        closing = true;
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.disconnect();
        }
        stopHeartbeat();
    }

    public boolean isConnected() {
        WebSocket ws = webSocket;
        return ws != null && ws.isOpen();
    }

    /**
     * A callback added after the socket has already failed is called at once with that failure.
     */
    public void onError(IErrorCallback callback) {
        String reason;
        synchronized (errorCallbacks) {
            errorCallbacks.add(callback);
            reason = failure;
        }
        if (reason != null) {
            callback.onError(reason);
        }
    }

    /**
     * Called for every envelope received, before the channel callbacks.
     */
    public void onMessage(IMessageCallback callback) {
        messageCallbacks.add(callback);
    }

    public Channel chan(String topic, JsonNode payload) {
        Channel channel = new Channel(topic, payload, this);
        channels.add(channel);
        return channel;
    }

    String makeRef() {
        return String.valueOf(ref.incrementAndGet());
    }

    void send(Envelope envelope) {
        String text = envelope.toJson();
        synchronized (sendBuffer) {
            if (open) {
                webSocket.sendText(text);
            } else {
                sendBuffer.add(text);
            }
        }
    }

    private void onOpen(WebSocket ws) {
        synchronized (sendBuffer) {
            open = true;
            for (String text : sendBuffer) {
                ws.sendText(text);
            }
            sendBuffer.clear();
            heartbeat = new Timer("phoenix-heartbeat", true);
            heartbeat.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(new Envelope("phoenix", "heartbeat", JsonNodeFactory.instance.objectNode(), makeRef()));
                }
            }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS);
        }
    }

    /**
     * After a dropped connection or a failed connect, this stub only reports the reason to the
     * error callbacks. The Phoenix Java client also schedules a reconnect while reconnecting on
     * failure is enabled.
     */
    private void onClosed(String reason) {
        stopHeartbeat();
        fail(reason);
    }

    private void stopHeartbeat() {
        synchronized (sendBuffer) {
            open = false;
            if (heartbeat != null) {
                heartbeat.cancel();
                heartbeat = null;
            }
        }
    }

    /**
     * Reports a failure to the error callbacks, unless disconnect() was called.
     */
    private void fail(String reason) {
        if (closing) {
            return;
        }
        String message = reason == null ? "Websocket error" : reason;
        List<IErrorCallback> callbacks;
        synchronized (errorCallbacks) {
            failure = message;
            callbacks = new ArrayList<>(errorCallbacks);
        }
        for (IErrorCallback callback : callbacks) {
            callback.onError(message);
        }
    }

    private void onText(String text) {
        JsonNode node;
        try {
            node = mapper.readTree(text);
        } catch (IOException e) {
            return;
        }
        if (node == null || !node.isObject()) {
            return;
        }
        Envelope envelope = Envelope.fromJson(node);
        for (IMessageCallback callback : messageCallbacks) {
            callback.onMessage(envelope);
        }
        for (Channel channel : channels) {
            if (channel.getTopic().equals(envelope.getTopic())) {
                channel.trigger(envelope);
            }
        }
    }
}
