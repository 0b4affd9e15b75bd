// Plain stand-in for the Firebase SDK class RemoteMessage (the push service can't be had here); not
// the SDK itself. The push host builds it from the message's data.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
