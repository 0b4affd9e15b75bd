// Stand-in for the Phoenix channels client: one protocol message {topic, event, payload, ref}.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Carries one channel message: fromJson reads topic, event and ref as text, or null when absent or
 * JSON null, and toJson writes all four fields back as one object.
 */
public class Envelope {

    private final String topic;
    private final String event;
    private final JsonNode payload;
    private final String ref;

    Envelope(String topic, String event, JsonNode payload, String ref) {
        this.topic = topic;
        this.event = event;
        // A missing or null payload is read as an empty object.
        this.payload = payload == null || payload.isNull() ? JsonNodeFactory.instance.objectNode() : payload;
        this.ref = ref;
    }

    static Envelope fromJson(JsonNode node) {
        return new Envelope(text(node, "topic"), text(node, "event"), node.get("payload"), text(node, "ref"));
    }

    private static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    String toJson() {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.put("topic", topic);
        node.put("event", event);
        node.set("payload", payload);
        node.put("ref", ref);
        return node.toString();
    }

    public String getTopic() {
        return topic;
    }

    public String getEvent() {
        return event;
    }

    public JsonNode getPayload() {
        return payload;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "Envelope{topic='" + topic + "', event='" + event + "', payload=" + payload + ", ref='" + ref + "'}";
    }
}
