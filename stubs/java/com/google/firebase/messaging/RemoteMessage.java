// Stand-in for Firebase Cloud Messaging's RemoteMessage: one received push.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * Builds a message from its fields as delivered: every key other than "from" (the sender) and not
     * starting with "google." or "gcm." is a data entry (order kept).
     */
    public RemoteMessage(Map<String, String> fields) {
        Map<String, String> d = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String k = e.getKey();
            if (!"from".equals(k) && !k.startsWith("google.") && !k.startsWith("gcm.")) {
                d.put(k, e.getValue());
            }
        }
        data = Collections.unmodifiableMap(d);
    }

    public Map<String, String> getData() {
        return data;
    }
}
