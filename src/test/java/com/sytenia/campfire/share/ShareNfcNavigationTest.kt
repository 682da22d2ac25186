/*
 * Robolectric tests that drive the app's Capacitor bridge through AppHarness: each test starts the
 * app, delivers intents or makes a plugin call, and reads the answers from the scripts the bridge
 * emits. Share and NFC intents that arrive before any listener exists must produce no script, yet
 * reach the listener once addListener is called, and only when they carry the expected data. The
 * navigation tests register fake map activities with the shadow package manager, then check which
 * app ids are reported and which intent navigate starts.
 */
package com.sytenia.campfire.share

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import com.sytenia.campfire.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareNfcNavigationTest {
    /**
     * Keeps only the bridge's callbacks into the web layer and parses the JSON between the prefix
     * and the closing parenthesis; any other script line is dropped.
     */
    private fun results(out: List<String>) =
        out.filter { it.startsWith("window.Capacitor.fromNative(") }
            .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }

    /** Delivers the intents to the running activity, then attaches a listener; answers what it got. */
    private fun deliver(plugin: String, event: String, vararg intents: Intent): List<JSONObject> {
        val app = AppHarness.start()
        intents.forEach { app.controller.newIntent(it) }
        // Nothing may reach the web layer before a listener exists, so the intents have to be kept
        // until addListener hands them over.
        assertEquals(listOf<String>(), app.scripts())
        return results(app.call(plugin, "addListener", JSONObject().put("eventName", event)))
    }

    @Test
    fun sharedTextReachesWebLayerAndOtherIntentsDoNot() {
        // The VIEW intent carries text but is not a SEND, so only the text/plain SEND is expected
        // to reach the listener.
        val got = deliver("ShareReceiver", "shareReceived",
            Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "no"),
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://x.test/a"))
        assertEquals(listOf("https://x.test/a"), got.map { it.getJSONObject("data").getString("text") })
    }

    @Test
    fun nfcUrlReachesWebLayerAndEmptyDiscoveryDoesNot() {
        val got = deliver("Nfc", "onNfcNdefDiscovered", Intent(NfcAdapter.ACTION_NDEF_DISCOVERED),
            Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://x.test/tag")))
        assertEquals(listOf("https://x.test/tag"), got.map { it.getJSONObject("data").getString("url") })
    }

    @Test
    fun installedAppsAreTheSupportedGeoHandlers() {
        val app = AppHarness.start()
        fun apps() = results(app.call("Navigation", "getInstalledApps")).single()
            .getJSONObject("data").getJSONArray("apps").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet() }
        // Before any activity handles geo: URIs, the reported set is empty.
        assertEquals(setOf<String>(), apps())
        val pm = shadowOf(app.activity.packageManager)
        // Each package gets an activity that views geo: URIs; org.other.maps handles them too but
        // yields no id, so only the two known ids come back.
        for (pkg in listOf("com.google.android.apps.maps", "com.waze", "org.other.maps")) {
            val c = ComponentName(pkg, "$pkg.Map")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") })
        }
        assertEquals(setOf("google-maps", "waze"), apps())
    }

    @Test
    fun navigateOpensChosenAppAndUnknownRejects() {
        val app = AppHarness.start()
        fun go(id: String) = results(app.call("Navigation", "navigate",
            JSONObject().put("app", id).put("latitude", 37.5).put("longitude", -122.25))).single()
        // Coordinates are written with six decimals, so 37.5 and -122.25 become 37.500000 and
        // -122.250000 in both URLs.
        for ((id, pkg, url) in listOf(
            Triple("google-maps", "com.google.android.apps.maps", "http://maps.google.com/maps?daddr=37.500000,-122.250000"),
            Triple("waze", "com.waze", "https://waze.com/ul?ll=37.500000,-122.250000&navigate=yes"))) {
            assertEquals(true, go(id).getBoolean("success"))
            // nextStartedActivity removes the oldest recorded start, so each pass of the loop sees
            // only the intent its own call started.
            val opened = shadowOf(app.activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, pkg, url), listOf(opened.action, opened.`package`, opened.dataString))
        }
        // An unknown id answers success false and starts nothing, which the null next activity
        // confirms.
        assertFalse(go("here").getBoolean("success"))
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }
}
