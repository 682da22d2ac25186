/*
 * Turns Firebase Cloud Messaging pushes into Android notifications on one channel, choosing a
 * handler from the push's "type" data field. Chat-style pushes (direct, club and ephemeral chat)
 * add the new message to a DMNotificationState that is saved as JSON in SharedPreferences under a
 * per-conversation key, then a background thread downloads avatars and reposts one MessagingStyle
 * notification with the whole history. Beacon pushes use notification groups or a stored
 * per-sender id, so repeats are bundled or replaced rather than piling up. Tap and delete intents
 * carry the full data map back, and a tap or dismissal clears the stored chat history so the next
 * message starts a fresh conversation. The companion plugin, when loaded, receives new tokens and
 * every message and can veto display; onCreate must run first because it sets the preferences
 * field and the static instance.
 */
package com.sytenia.campfire.capacitor.pushnotification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.common.util.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytenia.campfire.Constants;
import com.sytenia.campfire.R;
import com.sytenia.campfire.broadcast.NotificationBroadcastReceiver;
import com.sytenia.campfire.util.ImageUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampfireMessagingService extends FirebaseMessagingService {
    /**
     * Fixed id shared by every near-me summary, so each new near-me push overwrites the previous
     * summary instead of adding another.
     */
    private static final int BEACON_NEAR_ME_GROUP_NOTIF_ID = 1;
    /**
     * Keys read from the push's data map; the sender must use these exact names or the matching
     * value comes back null.
     */
    private static final String KEY_AVATAR_URL = "avatarUrl";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_CHANNEL_NAME = "channelName";
    private static final String KEY_CHAT_MESSAGE_TIMESTAMP_MS = "chatMessageTimestampMs";
    private static final String KEY_CLUB_NAME = "clubName";
    private static final String KEY_CONVERSATION_AVATAR_URL = "conversationAvatarUrl";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_DROP_ID = "dropId";
    private static final String KEY_EPHEMERAL_CHAT_KEY = "ephemeralChatKey";
    private static final String KEY_IS_ONE_ON_ONE = "isOneOnOne";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PUBNUB_TIMETOKEN = "pubnubTimetoken";
    private static final String KEY_SENDER_ID = "senderId";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TYPE = "type";
    /**
     * Values of the type field that select a handler in processRemoteMessage; any other value, or
     * no type at all, falls back to a plain notification.
     */
    private static final String MESSAGE_TYPE_BEACON_FRIEND_LIT = "beacon_friend_lit";
    private static final String MESSAGE_TYPE_BEACON_NEAR_ME_LIT = "beacon_near_me_lit";
    private static final String MESSAGE_TYPE_BEACON_SAME_LIT = "beacon_same_lit";
    private static final String MESSAGE_TYPE_CLUB_MESSAGE = "club_message";
    private static final String MESSAGE_TYPE_DM = "direct_message";
    private static final String MESSAGE_TYPE_EPHEMERAL_CHAT_MESSAGE = "ephemeral_chat_message";
    private static final String TAG = CampfireMessagingService.class.getName();
    /**
     * Every builder in this service posts to this channel, which createNotificationChannel
     * registers.
     */
    public static final String CHANNEL_ID = "main";

    /**
     * Holds int notification ids for beacon keys and JSON conversation state for chat keys; only
     * assigned in onCreate, so handlers must not run before it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Null until a service instance has run onCreate; afterwards it points at the most recently
     * created instance.
     */
    private static CampfireMessagingService instance;

    @Override
    public void onCreate() {
        // On API 26+ a notification posted to an unregistered channel is not shown, so the channel
        // is created on every start; registering an existing id again is allowed.
        createNotificationChannel();
        instance = this;
        sharedPreferences = this.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    private String getSharedPreferencesName() {
        return getPackageName() + ".notifications";
    }

    /**
     * Casting the millisecond clock to int keeps only the low 32 bits, so ids can be negative:
     * 1,700,000,000,000 ms becomes 3,487,918,080 after dropping the high bits, which as a signed
     * int is -807,049,216.
     */
    private static int getNotificationId() {
        return (int) System.currentTimeMillis();
    }

    public static CampfireMessagingService getInstance() {
        return instance;
    }

    /**
     * Only runs on API 26+, where channels exist; the visible name and description come from
     * string resources and importance is the default level.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The new token reaches the plugin only when its instance exists; otherwise nothing here keeps
     * it.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        var plugin = CampfirePushNotificationsPlugin.getPushNotificationsInstance();
        if (plugin != null) {
            plugin.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The local notification is built before the plugin sees the message; if building it
        // throws, the plugin call is skipped too, and the exception is logged instead of ending
        // the service.
        try {
            processRemoteMessage(remoteMessage);
            CampfirePushNotificationsPlugin.processRemoteMessage(remoteMessage);
        } catch (Exception e) {
            Log.e(TAG, "Error when processing push notification", e);
        }
    }

    /**
     * Reads the extras that createContentIntent or createDeleteIntent copied from the push data.
     * For the three chat types it deletes the stored conversation state, so the next push for that
     * conversation starts a new history with a new id; beacon keys are left in place.
     */
    public void handleNotificationTapped(Bundle bundle) {
        if (MESSAGE_TYPE_DM.equals(bundle.getString(KEY_TYPE))) {
            final String notificationKey = getDirectMessageNotificationKey(bundle.getString(KEY_CHANNEL_ID));
            sharedPreferences.edit().remove(notificationKey).apply();
        }
        if (MESSAGE_TYPE_CLUB_MESSAGE.equals(bundle.getString(KEY_TYPE))) {
            final String notificationKey = getClubMessageNotificationKey(bundle.getString(KEY_CHANNEL_ID));
            sharedPreferences.edit().remove(notificationKey).apply();
        }
        if (MESSAGE_TYPE_EPHEMERAL_CHAT_MESSAGE.equals(bundle.getString(KEY_TYPE))) {
            final String notificationKey = getEphemeralChatMessageNotificationKey(bundle.getString(KEY_EPHEMERAL_CHAT_KEY));
            sharedPreferences.edit().remove(notificationKey).apply();
        }
    }

    /**
     * Dismissal is handled exactly like a tap: the conversation history is cleared either way.
     */
    public void handleNotificationDismissed(Bundle bundle) {
        handleNotificationTapped(bundle);
    }

    private void processRemoteMessage(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // The message id is copied into the data map, so it is also copied into the tap and delete
        // intents built from that map.
        data.put("google.message_id", remoteMessage.getMessageId());

        // Without the POST_NOTIFICATIONS grant nothing is posted, yet onMessageReceived still
        // forwards the message to the plugin afterwards.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            return;
        }
        // The plugin may suppress the notification; the message still reaches the plugin after
        // this returns.
        if (!shouldDisplayNotification(data)) {
            return;
        }
        String type = data.get(KEY_TYPE);
        if (type == null) {
            handleDefaultNotification(data);
        } else {
            switch (type) {
                case MESSAGE_TYPE_DM:
                    handleDirectMessageNotification(data);
                    break;
                case MESSAGE_TYPE_CLUB_MESSAGE:
                    handleClubMessageNotification(data);
                    break;
                case MESSAGE_TYPE_EPHEMERAL_CHAT_MESSAGE:
                    handleEphemeralChatMessageNotification(data);
                    break;
                case MESSAGE_TYPE_BEACON_NEAR_ME_LIT:
                    handleBeaconNearMeLitNotification(data);
                    break;
                case MESSAGE_TYPE_BEACON_FRIEND_LIT:
                    handleBeaconFriendLitNotification(data);
                    break;
                case MESSAGE_TYPE_BEACON_SAME_LIT:
                    handleBeaconSameLitNotification(data);
                    break;
                default:
                    handleDefaultNotification(data);
                    break;
            }
        }
    }

    /**
     * Returns true when the plugin is not loaded, so notifications still appear when no plugin
     * instance is available.
     */
    private boolean shouldDisplayNotification(Map<String, String> data) {
        var plugin = CampfirePushNotificationsPlugin.getPushNotificationsInstance();
        if (plugin == null) {
            return true;
        }
        return plugin.shouldDisplayNotification(data);
    }

    /**
     * Passes an empty conversation avatar, so direct messages never get a large icon; only
     * per-sender avatars are shown.
     */
    private void handleDirectMessageNotification(Map<String, String> data) {
        final String notificationKey = getDirectMessageNotificationKey(data.get(KEY_CHANNEL_ID));
        final String title = data.get(KEY_TITLE);
        handleChannelBasedNotification(data, notificationKey, title, "");
    }

    /**
     * Returns null for null or blank input; otherwise appends size=64 as a query parameter,
     * keeping any existing one, so "a.png?v=2" becomes "a.png?v=2&size=64". The same input always
     * yields an equal URL, which notifyChannelMessage relies on to find downloaded bitmaps by
     * rebuilding the key.
     */
    private URL getUrlWithSize(String urlString) throws MalformedURLException {
        if (Strings.isEmptyOrWhitespace(urlString)) {
            return null;
        } else {
            Uri uri = Uri.parse(urlString).buildUpon().appendQueryParameter("size", "64").build();
            return new URL(uri.toString());
        }
    }

    private void handleBeaconSameLitNotification(Map<String, String> data) {
        // Notifications are grouped per drop, so each drop gets its own group key.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        String dropId = data.get(KEY_DROP_ID);
        final String notificationKey = getBeaconSameLitNotificationKey(dropId);

        // Only the first push for a drop stores an id, so later pushes for the same drop reuse it
        // and the summary is updated in place; a missing dropId gives the key
        // "beacon-same-lit:null".
        if (!sharedPreferences.contains(notificationKey)) {
            final int notificationId = getNotificationId();
            sharedPreferences.edit().putInt(notificationKey, notificationId).apply();
        }

        var summaryNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setGroupSummary(true)
                .setGroup(notificationKey)
                .setAutoCancel(true)
                .build();

        // apply() updates the in-memory preferences at once, so the id written just above is read
        // back here; the default 0 is only used if the key is absent.
        notificationManager.notify(sharedPreferences.getInt(notificationKey, 0), summaryNotification);

        // Each child gets a fresh clock-based id, so every push for the drop stacks under that
        // drop's summary.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setGroup(notificationKey)
                .setAutoCancel(true);

        notificationManager.notify(getNotificationId(), builder.build());
    }

    private void handleBeaconFriendLitNotification(Map<String, String> data) {
        String senderId = data.get(KEY_SENDER_ID);
        int id;

        final String notificationKey = getBeaconFriendLitNotificationKey(senderId);
        // One stored id per sender: a second beacon from the same friend replaces the first
        // notification instead of adding one, and no group is used.
        if (sharedPreferences.contains(notificationKey)) {
            id = sharedPreferences.getInt(notificationKey, 0);
        } else {
            id = getNotificationId();
            sharedPreferences.edit().putInt(notificationKey, id).apply();
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setAutoCancel(true);

        notificationManager.notify(id, builder.build());
    }

    /**
     * All near-me pushes share a single group key and summary id, so the summary always shows the
     * latest title and text while each push adds its own child.
     */
    private void handleBeaconNearMeLitNotification(Map<String, String> data) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        final String notificationKey = getBeaconNearMeLitNotificationKey();

        var summaryNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setGroupSummary(true)
                .setGroup(notificationKey)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(BEACON_NEAR_ME_GROUP_NOTIF_ID, summaryNotification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setGroup(notificationKey)
                .setAutoCancel(true);

        notificationManager.notify(getNotificationId(), builder.build());
    }

    private void handleClubMessageNotification(Map<String, String> data) {
        final String notificationKey = getClubMessageNotificationKey(data.get(KEY_CHANNEL_ID));
        // Builds "club #channel", e.g. clubName "Hikers" and channelName "general" give "Hikers
        // #general"; a missing value is printed as "null".
        final String title = String.format("%s #%s", data.get(KEY_CLUB_NAME), data.get(KEY_CHANNEL_NAME));
        final String conversationAvatarUrl = data.get(KEY_CONVERSATION_AVATAR_URL);

        handleChannelBasedNotification(data, notificationKey, title, conversationAvatarUrl);
    }

    private void handleEphemeralChatMessageNotification(Map<String, String> data) {
        final String title = data.get(KEY_TITLE);
        // Ephemeral chats are keyed by their own chat key rather than by channel id.
        final String notificationKey = getEphemeralChatMessageNotificationKey(data.get(KEY_EPHEMERAL_CHAT_KEY));
        final String conversationAvatarUrl = data.get(KEY_CONVERSATION_AVATAR_URL);

        handleChannelBasedNotification(data, notificationKey, title, conversationAvatarUrl);
    }

    private void handleChannelBasedNotification(Map<String, String> data, String notificationKey, String title, String conversationAvatarUrl) {
        DMNotificationState dmNotificationState;
        // Reuses the saved state, and with it the saved notification id, so each push for a
        // conversation reposts one notification containing every message so far. Stored JSON that
        // fails to parse is dropped and a new state with a fresh id replaces it.
        if (sharedPreferences.contains(notificationKey)) {
            try {
                dmNotificationState = DMNotificationState.from(new JSONObject(sharedPreferences.getString(notificationKey, null)));
            } catch (JSONException e) {
                sharedPreferences.edit().remove(notificationKey).apply();
                dmNotificationState = new DMNotificationState(getNotificationId());
            }
        } else {
            dmNotificationState = new DMNotificationState(getNotificationId());
        }

        long startMs = System.currentTimeMillis();
        String timestampStr = data.get(KEY_CHAT_MESSAGE_TIMESTAMP_MS);
        // An absent or empty timestamp means the receipt time is used; a non-numeric value throws
        // NumberFormatException, which onMessageReceived catches and logs, so nothing is posted
        // for that push.
        if (timestampStr != null && !timestampStr.isEmpty()) {
            startMs = Long.parseLong(timestampStr, 10);
        }

        dmNotificationState.addMessage(data.get(KEY_MESSAGE), startMs, data.get(KEY_DISPLAY_NAME), data.get(KEY_AVATAR_URL));

        // Saved before the background thread starts, so a push arriving while avatars download
        // already sees this message in the history.
        sharedPreferences.edit().putString(notificationKey, dmNotificationState.toJSON().toString()).apply();
        final DMNotificationState finalDmNotificationState = dmNotificationState;
        // Avatars are downloaded before notifying, so this runs off the calling thread.
        Thread notificationThread = new Thread(() -> notifyChannelMessage(title, data, finalDmNotificationState, conversationAvatarUrl));
        notificationThread.start();
    }

    private PendingIntent createPendingIntentForNotification(Map<String, String> data, String intentAction) {
        Intent extrasIntent = new Intent();
        extrasIntent.setAction(intentAction);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            extrasIntent.putExtra(entry.getKey(), entry.getValue());
        }

        return PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                extrasIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Implicit intent limited to this package with the tap action; every data entry becomes a
     * string extra, giving the receiver the same keys handleNotificationTapped reads. The
     * clock-based request code keeps each pending intent distinct so extras from an earlier push
     * are not reused, and FLAG_ONE_SHOT makes it usable once.
     */
    private PendingIntent createContentIntent(Map<String, String> data) {
        Intent extrasIntent = new Intent();
        extrasIntent.setPackage(getPackageName());
        extrasIntent.setAction(Constants.NOTIFICATION_TAP_ACTION);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            extrasIntent.putExtra(entry.getKey(), entry.getValue());
        }

        return PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                extrasIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Explicit broadcast to NotificationBroadcastReceiver with the dismiss action, carrying the
     * same extras as the content intent so a dismissal can find the conversation key.
     */
    private PendingIntent createDeleteIntent(Map<String, String> data) {
        Intent extrasIntent = new Intent();
        extrasIntent.setClass(this, NotificationBroadcastReceiver.class);
        extrasIntent.setAction(Constants.NOTIFICATION_DISMISS_ACTION);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            extrasIntent.putExtra(entry.getKey(), entry.getValue());
        }

        return PendingIntent.getBroadcast(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                extrasIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs on the thread started by handleChannelBasedNotification, since avatar downloads block.
     * The self person named by the reply string resource is the MessagingStyle's user.
     */
    private void notifyChannelMessage(String title, Map<String, String> data, DMNotificationState dmNotificationState, String conversationAvatarUrl) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setAutoCancel(true);

        final String replyName = getApplicationContext().getResources().getString(R.string.reply_name);

        Person selfPerson = new Person.Builder()
                .setName(replyName)
                .build();

        NotificationCompat.MessagingStyle messageStyle = new NotificationCompat.MessagingStyle(selfPerson).setGroupConversation(true);
        String isOneOnOne = data.get(KEY_IS_ONE_ON_ONE);
        // The conversation title is shown when isOneOnOne is absent or exactly "false"; any other
        // value, such as "true", leaves it out.
        if (isOneOnOne == null || isOneOnOne.equals("false")) {
            messageStyle.setConversationTitle(title);
        }
        try {
            // Gathers every sender avatar and the conversation avatar, each resized through
            // getUrlWithSize, so all images are fetched in one parallel batch.
            List<URL> avatarUrls = new ArrayList<>();
            for (DMMessage dmm : dmNotificationState.getMessages()) {
                if (!Strings.isEmptyOrWhitespace(dmm.getAvatarUrl())) {
                    avatarUrls.add(getUrlWithSize(dmm.getAvatarUrl()));
                }
            }
            if (!Strings.isEmptyOrWhitespace(conversationAvatarUrl)) {
                avatarUrls.add(getUrlWithSize(conversationAvatarUrl));
            }

            var urlToBitmap = ImageUtils.parallelDownloadImages(avatarUrls);
            // Messages are added in their stored order; a URL with no entry in the download result
            // leaves that sender without an icon.
            for (DMMessage dmm : dmNotificationState.getMessages()) {
                Person.Builder personBuilder = new Person.Builder();
                personBuilder.setName(dmm.getSenderName());
                URL userAvatarUrl = getUrlWithSize(dmm.getAvatarUrl());
                if (userAvatarUrl != null && urlToBitmap.containsKey(userAvatarUrl)) {
                    personBuilder.setIcon(IconCompat.createWithBitmap(ImageUtils.convertToRoundedBitmap(urlToBitmap.get(userAvatarUrl))));
                }

                Person notificationPerson = personBuilder.build();
                messageStyle.addMessage(dmm.getMessage(), dmm.getTimestampMillis(), notificationPerson);
            }

            builder.setStyle(messageStyle);

            // The large icon is set only when the conversation avatar bitmap was obtained.
            if (!Strings.isEmptyOrWhitespace(conversationAvatarUrl)) {
                Bitmap largeBitmap = urlToBitmap.get(getUrlWithSize(conversationAvatarUrl));
                if (largeBitmap != null) {
                    builder.setLargeIcon(ImageUtils.convertToRoundedBitmap(largeBitmap));
                }
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(dmNotificationState.getNotificationId(), builder.build());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error forming URL: ", e);
        }
    }

    /**
     * Uses a fresh id every time, so default notifications never replace one another.
     */
    private void handleDefaultNotification(Map<String, String> data) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.get(KEY_TITLE))
                .setContentText(data.get(KEY_MESSAGE))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(createContentIntent(data))
                .setDeleteIntent(createDeleteIntent(data))
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(getNotificationId(), builder.build());
    }

    /**
     * Each chat type has its own key prefix, so a DM and a club channel with the same channel id
     * keep separate state; a null id gives a key ending in "null".
     */
    private String getDirectMessageNotificationKey(String channelId) {
        return "direct-message:" + channelId;
    }

    private String getClubMessageNotificationKey(String channelId) {
        return "club-message:" + channelId;
    }

    private String getEphemeralChatMessageNotificationKey(String ephemeralChatKey) {
        return "ephemeral-chat:" + ephemeralChatKey;
    }

    private String getBeaconSameLitNotificationKey(String dropId) {
        return "beacon-same-lit:" + dropId;
    }

    /**
     * A constant key, so every near-me push lands in one notification group.
     */
    private String getBeaconNearMeLitNotificationKey() {
        return "beacon-near-me-lit";
    }

    /**
     * Keyed by sender, so the stored id and replacement behaviour apply per friend.
     */
    private String getBeaconFriendLitNotificationKey(String senderId) {
        return "beacon-friend-lit:" + senderId;
    }
}
