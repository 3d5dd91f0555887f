// Stand-in for Firebase Cloud Messaging's RemoteMessage: one received push.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Builds a message from its fields as delivered: "from" is the sender, "gcm.notification.title"
     * and "gcm.notification.body" form the notification (none when both are absent), and every other
     * key not starting with "google." or "gcm." is a data entry (order kept).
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
        from = fields.get("from");
        String title = fields.get("gcm.notification.title");
        String body = fields.get("gcm.notification.body");
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
