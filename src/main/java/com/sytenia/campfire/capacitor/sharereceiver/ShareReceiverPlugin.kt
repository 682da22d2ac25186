/*
 * Turns Android share intents into web-layer events. Each new intent that is an ACTION_SEND
 * carrying EXTRA_TEXT reaches JavaScript listeners as a shareReceived event, with the shared
 * string in its text field.
 */
package com.sytenia.campfire.capacitor.sharereceiver

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@Suppress("UNUSED")
@CapacitorPlugin(name = "ShareReceiver", permissions = [])
class ShareReceiverPlugin : Plugin() {
    // BridgeActivity also passes the launch intent here, so a share that starts the app arrives
    // the same way.
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)

        // Text and links are both shared as EXTRA_TEXT; every other intent is ignored.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        // Only a null extra is rejected, so a share of an empty string still fires an event with
        // text "".
        if (Intent.ACTION_SEND == intent.action && text != null) {
            val out = JSObject()
            out.put("text", text)
            // Passing true keeps the event until a listener attaches.
            notifyListeners("shareReceived", out, true)
        }
    }
}
