/*
 * Connects Firebase Cloud Messaging to the Capacitor web layer. register() fetches a token and
 * reports it through registration or registrationError events. Incoming messages reach
 * processRemoteMessage(), which emits pushNotificationReceived or, when no plugin instance can be
 * reached, stores the message in lastMessage for load() to deliver. Notification taps arrive as
 * new intents and are emitted as pushNotificationActionPerformed. The web layer reports its
 * current user id and route, and shouldDisplayNotification() compares the route against a
 * message's payload. Static callers reach the live instance through staticBridge, which load()
 * sets.
 */
package com.sytenia.campfire.capacitor.pushnotification;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sytenia.campfire.Constants;

import java.util.Map;

@CapacitorPlugin(
  name = "CampfirePushNotifications",
  permissions = {
    @Permission(
      alias = "receive",
      strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
  })
public class CampfirePushNotificationsPlugin extends Plugin {

  private static final String EVENT_REGISTRATION = "registration";
  private static final String EVENT_REGISTRATION_ERROR = "registrationError";
  private static final String EVENT_NOTIFICATION_RECEIVED = "pushNotificationReceived";
  // Data key whose value must be exactly "true" to force display while the app is in the
  // foreground.
  private static final String KEY_DO_NOT_SUPPRESS = "doNotSuppress";
  // Data key holding a route such as "/chat/7?tab=2"; only the part before '?' is compared with
  // the current pathname.
  private static final String KEY_CAMPFIRE_PAYLOAD = "campfirePayload";
  private static final String TAG = "CampfirePNPlugin";
  private static final Integer REQUEST_CODE = 1298463812;

  // Static reference to the bridge so static methods can reach the plugin instance.
  public static Bridge staticBridge = null;
  // Route and user id as last reported by the web layer; load() resets them to empty strings, and
  // the setters never store null.
  private String currentPathname;
  private String currentSearch;
  private String currentUserId;

  // Message received while no plugin instance was available; delivered on load().
  public static RemoteMessage lastMessage = null;

  // Resets the stored route and user, publishes the bridge so static code can find this instance,
  // then delivers the one message held by processRemoteMessage. Only the most recent message is
  // held, because each new one overwrites the last.
  @Override
  public void load() {
    currentUserId = "";
    currentPathname = "";
    currentSearch = "";
    staticBridge = this.bridge;
    if (lastMessage != null) {
      notifyNotificationReceivedListeners(lastMessage);
      // Cleared after delivery so a later load() does not emit the same message again.
      lastMessage = null;
    }
  }

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    // From Android 13, POST_NOTIFICATIONS is a runtime permission under the alias "receive", and
    // the base class checks it. Earlier versions have no such permission, so the same alias
    // reports whether notifications are enabled for the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      super.checkPermissions(call);
    } else {
      boolean areEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
      JSObject permissionsResultJSON = new JSObject();
      permissionsResultJSON.put("receive", areEnabled ? "granted" : "denied");
      call.resolve(permissionsResultJSON);
    }
  }

  @PluginMethod
  public void openDeviceSettings(PluginCall call) {
    String packageName = getContext().getPackageName();

    // Create an Intent to open the notification settings for the app
    Intent intent = new Intent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
    } else {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", packageName);
      intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
    }

    // Check if there is an activity that can handle this Intent
    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
      // The call stays pending until the settings screen closes; the result is then routed by
      // method name to openDeviceSettingsResult.
      startActivityForResult(call, intent, "openDeviceSettingsResult");
    } else {
      Log.e(TAG, "No activity found to handle openNotificationSettingsIntent!");
      call.reject("No activity found to handle openNotificationSettingsIntent!");
    }
  }

  @ActivityCallback
  public void openDeviceSettingsResult(PluginCall call, ActivityResult result) {
    // Callback triggered after the device-settings window closes.
    // (This doesn't tell us whether permissions were actually granted. The JS layer, after
    // acknowledging that this window has closed, needs to call checkPermissions() to learn
    // whether the permissions have been granted / denied.)
    call.resolve();
  }

  @PluginMethod
  public void setCurrentUserId(PluginCall call) {
    String userId = call.getString("userId");
    // Rejecting a missing value keeps currentUserId non-null.
    if (userId == null) {
      call.reject("null user id");
      return;
    }
    currentUserId = userId;
    call.resolve();
  }

  @PluginMethod
  public void setCurrentRoute(PluginCall call) {
    String pathname = call.getString("pathname");
    if (pathname == null) {
      call.reject("null pathname");
      return;
    }
    // Neither field is stored unless both values are present, so pathname and search always come
    // from the same report.
    String search = call.getString("search");
    if (search == null) {
      call.reject("null search");
      return;
    }
    currentPathname = pathname;
    currentSearch = search;
    call.resolve();
  }

  @PluginMethod
  public void setBadgeCount(PluginCall call) {
    // Noop on Android
    call.resolve();
  }

  @PluginMethod
  public void register(PluginCall call) {
    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    // The token arrives asynchronously, after call.resolve() has already returned, so JS only
    // learns it through the registration or registrationError event. The success listener is tied
    // to the activity.
    FirebaseMessaging.getInstance()
      .getToken()
      .addOnSuccessListener(getActivity(), s -> sendToken(s))
      .addOnFailureListener(e -> sendError(e.getLocalizedMessage()));
    call.resolve();
  }

  public void sendToken(String token) {
    JSObject data = new JSObject();
    data.put("value", token);
    // Passing true retains the event until a listener is attached, so a token that arrives before
    // JS subscribes is not dropped.
    notifyListeners(EVENT_REGISTRATION, data, true);
  }

  public void sendError(String error) {
    JSObject data = new JSObject();
    data.put("error", error);
    notifyListeners(EVENT_REGISTRATION_ERROR, data, true);
  }

  // Finds the live instance through the bridge instead of using this, and does nothing when no
  // instance can be reached.
  public void onNewToken(String token) {
    CampfirePushNotificationsPlugin plugin = CampfirePushNotificationsPlugin.getPushNotificationsInstance();
    if (plugin != null) {
      plugin.sendToken(token);
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);

    // Only intents that carry extras and use the tap action are handled; all other intents fall
    // through with no effect.
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      switch (action) {
        case Constants.NOTIFICATION_TAP_ACTION:
          handleNotificationTapAction(bundle);
          break;
        default:
          return;
      }
    }
  }

  // Builds {actionId, notification: {id, data}}. For example, extras {google.message_id: "m1",
  // count: 3} give id "m1" and data {count: "3"}. Every other extra is converted to a string, and
  // a null value stays null.
  private JSObject constructActionJSON(Bundle bundle, String actionId) {
    JSObject dataObject = new JSObject();
    JSObject notificationJson = new JSObject();

    for (String key : bundle.keySet()) {
      if (key.equals("google.message_id")) {
        notificationJson.put("id", bundle.get(key));
      } else {
        Object value = bundle.get(key);
        String strVal = value != null ? value.toString() : null;
        dataObject.put(key, strVal);
      }
    }

    notificationJson.put("data", dataObject);
    JSObject actionJson = new JSObject();
    actionJson.put("actionId", actionId);
    actionJson.put("notification", notificationJson);

    return actionJson;
  }

  private void handleNotificationTapAction(Bundle bundle) {
    // The service is told first, and the event is emitted even when the service is not running.
    CampfireMessagingService service = CampfireMessagingService.getInstance();
    // If the messaging service is running, let it know the notification was dismissed
    if (service != null) {
      service.handleNotificationDismissed(bundle);
    }
    notifyListeners("pushNotificationActionPerformed", constructActionJSON(bundle, "tap"), true);
  }

  // Static entry point for messages arriving outside the plugin.
  public static void processRemoteMessage(RemoteMessage message) {
    CampfirePushNotificationsPlugin plugin = CampfirePushNotificationsPlugin.getPushNotificationsInstance();
    if (plugin != null) {
      plugin.notifyNotificationReceivedListeners(message);
    } else {
      lastMessage = message;
    }
  }

  // Checks are applied in order: an inactive app, a "true" doNotSuppress flag, or a missing or
  // empty payload each return true. Otherwise the notification is shown only when the pathname
  // differs. For example, a payload of "/chat/7?tab=2" while currentPathname is "/chat/7" returns
  // false, so the notification is suppressed.
  public boolean shouldDisplayNotification(Map<String, String> remoteMessageData) {
    if (!bridge.getApp().isActive()) {
      // App is not active, display the notification
      return true;
    }

    String dontSuppressString = remoteMessageData.get(KEY_DO_NOT_SUPPRESS);
    if (dontSuppressString != null && dontSuppressString.equals("true")) {
      return true;
    }

    String campfirePayload = remoteMessageData.get(KEY_CAMPFIRE_PAYLOAD);
    if (campfirePayload == null) {
      return true;
    }

    if (campfirePayload.length() == 0) {
      return true;
    }

    // If the payload contains no '?', split returns the whole string as element 0.
    String pathname = campfirePayload.split("\\?")[0];
    return currentPathname != null && !currentPathname.equals(pathname);
  }

  private void notifyNotificationReceivedListeners(RemoteMessage remoteMessage) {
    JSObject pushNotificationJson = new JSObject();
    JSObject data = new JSObject();
    pushNotificationJson.put("id", remoteMessage.getMessageId());
    for (String key : remoteMessage.getData().keySet()) {
      data.put(key, remoteMessage.getData().get(key));
    }
    pushNotificationJson.put("data", data);
    // Title, body and click_action are added only when the message carries a notification block,
    // and link only when that block has one.
    RemoteMessage.Notification notification = remoteMessage.getNotification();
    if (notification != null) {
      pushNotificationJson.put("title", notification.getTitle());
      pushNotificationJson.put("body", notification.getBody());
      pushNotificationJson.put("click_action", notification.getClickAction());

      Uri link = notification.getLink();
      if (link != null) {
        pushNotificationJson.put("link", link.toString());
      }
    }
    this.notifyListeners(
        CampfirePushNotificationsPlugin.EVENT_NOTIFICATION_RECEIVED,
        pushNotificationJson,
        true
      );
  }

  // Returns null unless the bridge is set, its web view exists and a plugin is registered under
  // this plugin's name.
  public static CampfirePushNotificationsPlugin getPushNotificationsInstance() {
    if (CampfirePushNotificationsPlugin.staticBridge != null) {
      if (CampfirePushNotificationsPlugin.staticBridge.getWebView() != null) {
        PluginHandle handle = CampfirePushNotificationsPlugin.staticBridge.getPlugin("CampfirePushNotifications");
        if (handle == null) {
          return null;
        }

        return (CampfirePushNotificationsPlugin) handle.getInstance();
      }
    }
    return null;
  }
}
