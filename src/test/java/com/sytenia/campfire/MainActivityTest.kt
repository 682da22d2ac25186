/*
 * A startup smoke test. With the default locale set to fr-CA, the activity has to start with all
 * eight listed plugins registered. A single Region call then has to produce exactly one reply
 * script, whose payload carries region CA, the country part of that locale.
 */
package com.sytenia.campfire

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithItsPluginsAndAnswersRegion() {
        Locale.setDefault(Locale("fr", "CA"))
        val app = AppHarness.start()
        for (id in listOf("OAuth", "SharedLogin", "CampfirePushNotifications", "ShareReceiver", "Navigation",
                "CampfireBackgroundLocation", "Nfc", "Region")) {
            assertNotNull(id, app.bridge.getPlugin(id))
        }
        val out = app.call("Region", "getDeviceRegion", JSONObject())
        assertEquals(1, out.size)
        assertTrue(out[0], out[0].contains("\"region\":\"CA\""))
    }
}
