// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a pushed
// message with its sender and, unless it carries data only (null body), a notification body.
package com.google.firebase.messaging;

public class RemoteMessage {
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, String body) {
        this.from = from;
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }
}
