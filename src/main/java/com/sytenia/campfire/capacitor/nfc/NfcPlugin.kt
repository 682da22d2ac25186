/*
 * Forwards Android intents that report an NDEF tag discovery with a data URI to the web layer as
 * an onNfcNdefDiscovered event carrying that URI as a string.
 */
package com.sytenia.campfire.capacitor.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@Suppress("UNUSED")
@CapacitorPlugin(name = "Nfc", permissions = [])
class NfcPlugin : Plugin() {
    companion object {
        private const val TAG = "Nfc"
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)

        val action = intent.action
        val data = intent.data

        // Other actions, or a discovery intent without a data URI, produce no event.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action && data != null) {
            val out = JSObject()
            out.put("url", data.toString())
            // The true flag has Capacitor keep the event until a listener is registered, so early
            // tag scans are not lost.
            notifyListeners("onNfcNdefDiscovered", out, true)
        }
    }
}
