// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a pushed
// message with its sender and, unless it carries data only (null body), a notification title and body.
package com.google.firebase.messaging;

public class RemoteMessage {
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

    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, String title, String body) {
        this.from = from;
        this.notification = body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }
}
