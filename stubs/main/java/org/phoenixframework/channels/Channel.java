// Stand-in for the Phoenix channels client: one joined topic on a Socket.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {

    private final String topic;
    private final JsonNode payload;
    private final Socket socket;
    private final ConcurrentHashMap<String, List<IMessageCallback>> bindings = new ConcurrentHashMap<>();
    private final Map<String, Push> pushes = new ConcurrentHashMap<>();

    Channel(String topic, JsonNode payload, Socket socket) {
        this.topic = topic;
        this.payload = payload;
        this.socket = socket;
    }

    String getTopic() {
        return topic;
    }

    /**
     * Sends phx_join with the channel's payload.
     */
    public Push join() {
        return push(ChannelEvent.JOIN.getPhxEvent(), payload);
    }

    /**
     * Unlike the Phoenix Java client, which throws IllegalStateException on a push before join()
     * or on a second join(), this stub sends any push at once and sets no reply timeout.
     */
    public Push push(String event, JsonNode payload) {
        Push push = new Push();
        String ref = socket.makeRef();
        pushes.put(ref, push);
        socket.send(new Envelope(topic, event, payload, ref));
        return push;
    }

    /**
     * Calls the callback for every envelope of this topic with the given event.
     */
    public void on(String event, IMessageCallback callback) {
        List<IMessageCallback> list = bindings.get(event);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            List<IMessageCallback> old = bindings.putIfAbsent(event, list);
            if (old != null) {
                list = old;
            }
        }
        list.add(callback);
    }

    void trigger(Envelope envelope) {
        if (ChannelEvent.REPLY.getPhxEvent().equals(envelope.getEvent()) && envelope.getRef() != null) {
            Push push = pushes.remove(envelope.getRef());
            if (push != null) {
                push.reply(envelope);
            }
        }
        List<IMessageCallback> list = bindings.get(envelope.getEvent());
        if (list != null) {
            for (IMessageCallback callback : list) {
                callback.onMessage(envelope);
            }
        }
    }
}
