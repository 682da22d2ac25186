/*
 * Holds one message in a notification's history: its text, its send time in milliseconds, the
 * sender's name and an optional avatar URL. It converts to and from JSON using the same keys, so
 * DMNotificationState can save a history and read it back.
 */
package com.sytenia.campfire.capacitor.pushnotification;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DMMessage {

  private String message;
  private long timestampMillis;
  private String senderName;
  private String avatarUrl;

  public DMMessage(
    String message,
    long timestampMillis,
    String senderName,
    String avatarUrl
  ) {
    this.message = message;
    this.timestampMillis = timestampMillis;
    this.senderName = senderName;
    this.avatarUrl = avatarUrl;
  }

  /**
   * Every key but avatarUrl is required; a missing one throws JSONException. Keys match toJSON(),
   * which leaves out a null avatarUrl, so output can be read back.
   */
  public static DMMessage from(JSONObject obj) throws JSONException {
    return new DMMessage(
      obj.getString("message"),
      obj.getLong("timestampMillis"),
      obj.getString("senderName"),
      obj.optString("avatarUrl", null)
    );
  }

  /**
   * The keys match those read by from(), and timestampMillis is written as a number so getLong can
   * read it back.
   */
  public JSObject toJSON() {
    JSObject obj = new JSObject();
    obj.put("message", this.message);
    obj.put("timestampMillis", this.timestampMillis);
    obj.put("senderName", this.senderName);
    obj.put("avatarUrl", this.avatarUrl);
    return obj;
  }

  public String getSenderName() {
    return senderName;
  }

  public long getTimestampMillis() {
    return timestampMillis;
  }

  public String getMessage() {
    return message;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }
}
