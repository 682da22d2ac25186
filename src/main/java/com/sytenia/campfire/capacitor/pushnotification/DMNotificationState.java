/*
 * Keeps the recent DMMessage history for one notification id, capped by MAX_MESSAGE_HISTORY. The
 * state is serialised with toJSON() and restored with from(), using the keys notificationId and
 * messages.
 */
package com.sytenia.campfire.capacitor.pushnotification;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMNotificationState {

  /**
   * With a limit of 3, adding a fourth message [a,b,c] + d leaves [b,c,d].
   */
  private static final int MAX_MESSAGE_HISTORY = 3;

  private final int notificationId;
  private List<DMMessage> messages;

  public DMNotificationState(int notificationId) {
    this.notificationId = notificationId;
    this.messages = new ArrayList<>();
  }

  /**
   * Adopts the list as given, so a restored history is not trimmed here.
   */
  private DMNotificationState(int notificationId, List<DMMessage> messages) {
    this.notificationId = notificationId;
    this.messages = messages;
  }

  /**
   * A stored array longer than the limit is kept whole; each later addMessage removes only one
   * entry.
   */
  public static DMNotificationState from(JSONObject obj) throws JSONException {
    JSONArray jsonDMMessages = obj.getJSONArray("messages");
    List<DMMessage> messages = new ArrayList<>();
    for (int i = 0; i < jsonDMMessages.length(); i++) {
      messages.add(DMMessage.from(jsonDMMessages.getJSONObject(i)));
    }

    return new DMNotificationState(obj.getInt("notificationId"), messages);
  }

  public void addMessage(
    String message,
    long timestampMillis,
    String senderName,
    String avatarUrl
  ) {
    this.messages.add(
        new DMMessage(message, timestampMillis, senderName, avatarUrl)
      );
    // Removes only the oldest entry, which is enough because each add grows the list by one.
    if (this.messages.size() > MAX_MESSAGE_HISTORY) {
      this.messages.remove(0);
    }
  }

  public JSObject toJSON() {
    JSArray array = new JSArray();
    for (DMMessage dmMessage : this.messages) {
      array.put(dmMessage.toJSON());
    }
    JSObject obj = new JSObject();
    obj.put("notificationId", this.notificationId);
    obj.put("messages", array);
    return obj;
  }

  public int getNotificationId() {
    return notificationId;
  }

  /**
   * Returns the live list, so changes made by a caller alter this state and what toJSON() writes.
   */
  public List<DMMessage> getMessages() {
    return messages;
  }
}
