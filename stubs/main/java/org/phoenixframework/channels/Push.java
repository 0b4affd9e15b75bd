// Stand-in for the Phoenix channels client: a sent message waiting for its phx_reply.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Push {

    private final Map<String, List<IMessageCallback>> callbacks = new HashMap<>();
    private Envelope reply;

    Push() {
    }

    /**
     * Calls the callback with the phx_reply envelope when the reply's payload.status equals the
     * given status. A reply that came before this call is handed over at once.
     */
    public Push receive(String status, IMessageCallback callback) {
        Envelope received;
        synchronized (this) {
            received = reply;
            if (received == null) {
                List<IMessageCallback> list = callbacks.get(status);
                if (list == null) {
                    list = new ArrayList<>();
                    callbacks.put(status, list);
                }
                list.add(callback);
            }
        }
        if (received != null && status.equals(statusOf(received))) {
            callback.onMessage(received);
        }
        return this;
    }

    void reply(Envelope envelope) {
        List<IMessageCallback> list;
        synchronized (this) {
            reply = envelope;
            list = callbacks.get(statusOf(envelope));
        }
        // Once the reply is set, receive adds nothing more, so the list is read outside the lock.
        if (list != null) {
            for (IMessageCallback callback : list) {
                callback.onMessage(envelope);
            }
        }
    }

    private static String statusOf(Envelope envelope) {
        JsonNode status = envelope.getPayload().get("status");
        return status == null ? null : status.asText();
    }
}
