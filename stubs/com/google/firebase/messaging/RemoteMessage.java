// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push with its message id, a
// mutable data map and an optional notification part (title, body, click action, link). Tests
// make one with the public constructors.
package com.google.firebase.messaging;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, Map<String, String> data, @Nullable Notification notification) {
        this.messageId = messageId;
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.notification = notification;
    }

    @Nullable
    public String getMessageId() {
        return messageId;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    @Nullable
    public Notification getNotification() {
        return notification;
    }

    /**
     * Holds only title, body, click action and link, and has a public constructor; the library's
     * Notification is not built by apps and also gives icon, image URL, channel id and more.
     */
    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;
        private final Uri link;

        public Notification(String title, String body, String clickAction, Uri link) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
            this.link = link;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }

        @Nullable
        public String getClickAction() {
            return clickAction;
        }

        @Nullable
        public Uri getLink() {
            return link;
        }
    }
}
