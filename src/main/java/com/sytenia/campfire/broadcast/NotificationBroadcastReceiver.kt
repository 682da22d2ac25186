/*
 * Receives the broadcast sent when a notification is dismissed and passes the dismissed message's
 * extras to the running messaging service, so it can clear that conversation's state. Intents with
 * any other action are ignored.
 */
package com.sytenia.campfire.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sytenia.campfire.Constants
import com.sytenia.campfire.capacitor.pushnotification.CampfireMessagingService

class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Constants.NOTIFICATION_DISMISS_ACTION == intent.action) {
            // The extras are the dismissed message's data. Only a running messaging service holds
            // the conversation state to clear; otherwise the dismissal is dropped.
            val bundle = intent.extras ?: return
            CampfireMessagingService.getInstance()?.handleNotificationDismissed(bundle)
        }
    }
}
