/*
 * Drives CampfireMessagingService directly with RemoteMessage data maps and checks what is posted
 * to NotificationManager, while a local HttpServer serves avatar images. Tests that need the web
 * side also start AppHarness, whose CampfirePushNotifications plugin receives taps, registrations
 * and received pushes. The plugin's static bridge and last message are cleared before each test,
 * because static fields outlive a test instance. NATIVE graphics mode makes bitmaps really decode,
 * so pixels can be read.
 */
package com.sytenia.campfire.pushnotification

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.Looper
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat.MessagingStyle
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.sytenia.campfire.AppHarness
import com.sytenia.campfire.MainActivity
import com.sytenia.campfire.capacitor.pushnotification.CampfireMessagingService
import com.sytenia.campfire.capacitor.pushnotification.CampfirePushNotificationsPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushNotificationTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val paths = mutableListOf<String>()
    /**
     * Port 0 lets the OS pick a free port, and url reads the port back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var svc: CampfireMessagingService
    private val url get() = "http://127.0.0.1:${server.address.port}"
    private val P = "CampfirePushNotifications"

    @Before fun up() {
        CampfirePushNotificationsPlugin.staticBridge = null
        CampfirePushNotificationsPlugin.lastMessage = null
        // An 8x8 all-red PNG, served for any path ending in .png. Other paths get 404 with no body
        // (length -1).
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        server.createContext("/") { ex ->
            synchronized(paths) { paths += ex.requestURI.toString() }
            val ok = ex.requestURI.path.endsWith(".png")
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) png.size.toLong() else -1)
            if (ok) ex.responseBody.write(png)
            ex.close()
        }
        server.start()
        shadowOf(ctx).grantPermissions(POST_NOTIFICATIONS)
        svc = Robolectric.buildService(CampfireMessagingService::class.java).create().get()
    }

    @After fun down() = server.stop(0)

    /**
     * The 3 ms pause keeps successive pushes at distinct clock times.
     */
    private fun push(id: String, vararg kv: Pair<String, String>) { svc.onMessageReceived(RemoteMessage(id, mapOf(*kv), null)); Thread.sleep(3) }
    /**
     * Six key/value pairs for a direct message in channel ch. The avatar path ends in .png, so it
     * downloads.
     */
    private fun dm(ch: String, text: String) = arrayOf("type" to "direct_message", "channelId" to ch, "title" to "Ann", "message" to text, "displayName" to "Ann", "avatarUrl" to "$url/a.png")
    private fun shown() = ctx.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()
    private fun titles() = shown().map { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    private fun style(n: StatusBarNotification) = MessagingStyle.extractMessagingStyleFromNotification(n.notification)
    /**
     * Avatars download on other threads, so this polls for up to 10 s for an active notification
     * whose MessagingStyle ends with text.
     */
    private fun conv(text: String): StatusBarNotification {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shown().firstOrNull { style(it)?.messages?.lastOrNull()?.text == text }?.let { return it }
            assertTrue("no notification '$text'", System.currentTimeMillis() < end); Thread.sleep(10)
        }
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A rounded 8x8 avatar has a transparent corner at (0,0) and a red centre at (4,4).
     */
    private fun round(i: Icon?) = (i!!.loadDrawable(ctx) as BitmapDrawable).bitmap.let { it.getPixel(0, 0) == 0 && it.getPixel(4, 4) == Color.RED }
    private fun ev(name: String) = JSONObject().put("eventName", name)

    @Test fun channelPushesGatherConversationsWithRoundAvatars() {
        push("m1", *dm("c1", "hi"))
        push("m2", "type" to "club_message", "channelId" to "k1", "clubName" to "Hikers", "channelName" to "general", "message" to "yo", "displayName" to "Bo", "avatarUrl" to "$url/b.png", "conversationAvatarUrl" to "$url/c.png")
        push("m3", "type" to "ephemeral_chat_message", "ephemeralChatKey" to "e1", "title" to "Camp", "message" to "hey", "displayName" to "Cy", "isOneOnOne" to "true")
        val dm = style(conv("hi"))!!
        val club = conv("yo")
        val eph = style(conv("hey"))!!
        assertEquals("Ann", dm.conversationTitle)
        // The direct message's sender icon is the rounded avatar.
        assertTrue(round(dm.messages[0].person!!.icon!!.toIcon(ctx)))
        assertEquals("Hikers #general", style(club)!!.conversationTitle)
        assertTrue(round(club.notification.getLargeIcon()))
        // An ephemeral one-on-one chat has no conversation title, and its message carries the
        // sender's display name.
        assertNull(eph.conversationTitle)
        assertEquals("Cy", eph.messages[0].person!!.name)
        // Three different conversation keys give three separate notifications.
        assertEquals(3, shown().size)
    }

    @Test fun beaconAndPlainPushes() {
        repeat(2) { push("n$it", "type" to "beacon_near_me_lit", "title" to "near$it") }
        val near = shown().filter { it.notification.group == "beacon-near-me-lit" }
        // Two near-me pushes give two notifications plus one group summary, and the summary's id
        // is 1.
        assertEquals(listOf(1), near.filter { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 }.map { it.id })
        assertEquals(3, near.size)
        repeat(2) { push("f$it", "type" to "beacon_friend_lit", "senderId" to "s1", "title" to "friend$it") }
        // Pushes with the same senderId replace each other, so only the latest friend notification
        // is left.
        assertEquals(listOf("friend1"), titles().filter { it.startsWith("friend") })
        repeat(3) { push("d$it", "type" to "beacon_same_lit", "dropId" to "d", "title" to "same$it") }
        val same = shown().filter { it.notification.group == "beacon-same-lit:d" }
        // Three pushes for the same drop share a single summary in group beacon-same-lit:d.
        assertEquals(1, same.count { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 })
        assertTrue(same.size >= 3)
        push("p1", "type" to "other", "title" to "plain1")
        push("p2", "title" to "plain2")
        assertTrue(titles().containsAll(listOf("plain1", "plain2")))
        // Without POST_NOTIFICATIONS, a push posts nothing.
        shadowOf(ctx).denyPermissions(POST_NOTIFICATIONS)
        val before = shown().size
        push("p3", "title" to "plain3")
        assertEquals(before, shown().size)
    }

    @Test fun tapReachesPluginAndRestartsConversation() {
        val app = AppHarness.start()
        push("m1", *dm("c1", "hi"))
        val n = conv("hi")
        // Sending the content intent starts an activity intent that resolves to MainActivity.
        n.notification.contentIntent.send()
        val tap = shadowOf(ctx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, ctx.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        // Delivered through newIntent, the tap is held until a listener is added, then reported
        // with actionId tap, the message id and the channel.
        app.controller.newIntent(tap)
        val out = app.call(P, "addListener", ev("pushNotificationActionPerformed")).joinToString()
        assertTrue(out, out.contains("\"actionId\":\"tap\"") && out.contains("\"id\":\"m1\"") && out.contains("\"channelId\":\"c1\""))
        // After the tap the conversation restarts: the next push gets a new notification id and
        // holds only the new message.
        push("m2", *dm("c1", "again"))
        val n2 = conv("again")
        assertNotEquals(n.id, n2.id)
        assertEquals(1, style(n2)!!.messages.size)
    }

    @Test fun dismissRestartsConversation() {
        push("m1", *dm("c1", "hi"))
        val n = conv("hi")
        // The dismiss broadcast is delivered when the main looper idles, which clears the stored
        // conversation before the next push.
        n.notification.deleteIntent.send()
        idle()
        push("m2", *dm("c1", "again"))
        val n2 = conv("again")
        assertNotEquals(n.id, n2.id)
        assertEquals(1, style(n2)!!.messages.size)
    }

    @Test fun registerAndNewTokenSendRegistration() {
        val app = AppHarness.start()
        // register's token reaches the registration listener once it attaches, and a second
        // register reports the same token.
        assertTrue(app.call(P, "register", JSONObject()).joinToString().contains("\"success\":true"))
        idle()
        val first = app.call(P, "addListener", ev("registration")).joinToString()
        val token = Regex("\"value\":\"([^\"]+)\"").find(first)!!.groupValues[1]
        assertTrue((app.call(P, "register", JSONObject()) + app.scripts()).joinToString().contains("\"value\":\"$token\""))
        // onNewToken sends a fresh registration event to the web layer.
        svc.onNewToken("fresh")
        idle()
        assertTrue(app.scripts().joinToString().contains("\"value\":\"fresh\""))
    }

    @Test fun receivedPushesReachWebLayerUnlessOnCurrentRoute() {
        // A push that arrives before the web layer exists is kept and replayed when the listener
        // attaches.
        push("early", "title" to "early")
        val app = AppHarness.start()
        assertTrue(app.call(P, "addListener", ev("pushNotificationReceived")).joinToString().contains("\"id\":\"early\""))
        app.call(P, "setCurrentRoute", JSONObject().put("pathname", "/chat/42").put("search", ""))
        // On route /chat/42, a push whose payload path matches is not shown unless doNotSuppress
        // is set. Both pushes still reach the web layer, and the query in the payload does not
        // matter.
        push("s1", "title" to "s1", "campfirePayload" to "/chat/42?x=1")
        push("s2", "title" to "s2", "campfirePayload" to "/chat/42?x=1", "doNotSuppress" to "true")
        idle()
        val out = app.scripts().joinToString()
        assertTrue(out.contains("\"id\":\"s1\"") && out.contains("\"id\":\"s2\""))
        assertEquals(listOf("early", "s2"), titles().sorted())
    }

    @Test fun pluginCalls() {
        val app = AppHarness.start()
        fun call(m: String, o: JSONObject = JSONObject()) = app.call(P, m, o).joinToString()
        assertTrue(call("checkPermissions").contains("\"receive\":\"granted\""))
        shadowOf(ctx).denyPermissions(POST_NOTIFICATIONS)
        assertFalse(call("checkPermissions").contains("granted"))
        // Gives the notification-settings intent something to resolve to, so the plugin can start
        // it.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } })
        // openDeviceSettings waits for the settings screen to return, so its first reply has no
        // success.
        assertFalse(call("openDeviceSettings").contains("success"))
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(ctx.packageName, started.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(app.scripts().joinToString().contains("\"success\":true"))
        // A missing userId rejects with "null user id", and setCurrentRoute rejects unless both
        // pathname and search are given.
        assertTrue(call("setCurrentUserId").contains("null user id"))
        assertTrue(call("setCurrentUserId", JSONObject().put("userId", "u1")).contains("\"success\":true"))
        assertTrue(call("setCurrentRoute", JSONObject().put("pathname", "/a")).contains("null search"))
        assertTrue(call("setBadgeCount", JSONObject().put("count", 3)).contains("\"success\":true"))
    }

    @Test fun unreadableStoredConversationRestarts() {
        val prefs = ctx.getSharedPreferences(ctx.packageName + ".notifications", 0)
        // Two unreadable stored states: text that is not JSON, and JSON with id 5 whose message
        // entry has only a message field. Both must restart the conversation.
        for ((ch, bad) in listOf("c1" to "not json", "c2" to "{\"notificationId\":5,\"messages\":[{\"message\":\"x\"}]}")) {
            // Stored under the key direct-message:<channel> in the <package>.notifications
            // preferences.
            prefs.edit().putString("direct-message:$ch", bad).commit()
            push(ch, *dm(ch, "after $ch"))
            val n = conv("after $ch")
            assertEquals(1, style(n)!!.messages.size)
            assertNotEquals(5, n.id)
        }
    }

    @Test fun conversationKeepsLastThreeUnderOneId() {
        // sliceArray keeps 5 pairs for even i and 6 for odd i, so alternate pushes lack the
        // avatarUrl. All four must still share one notification id.
        val ns = (1..4).map { push("m$it", *dm("c1", "t$it").sliceArray(0 until 5 + it % 2)); conv("t$it") }
        assertEquals(1, ns.map { it.id }.toSet().size)
        // Only the last three messages are kept, so t1 is dropped.
        assertEquals(listOf("t2", "t3", "t4"), style(ns[3])!!.messages.map { it.text.toString() })
    }

    @Test fun avatarUrlsGetSizeAndFailuresAreLeftOut() {
        push("m1", "type" to "club_message", "channelId" to "k", "message" to "q", "displayName" to "B", "avatarUrl" to "$url/a.png?v=2", "conversationAvatarUrl" to "$url/gone")
        val n = conv("q")
        // size=64 is appended with & when the URL already has a query, and with ? otherwise.
        assertTrue(paths.toString(), paths.containsAll(listOf("/a.png?v=2&size=64", "/gone?size=64")))
        assertNotNull(style(n)!!.messages[0].person!!.icon)
        // The 404 conversation avatar is left out, so there is no large icon, while the sender
        // icon still loads.
        assertNull(n.notification.getLargeIcon())
    }

    @Test fun routeComparison() {
        val app = AppHarness.start()
        fun shownFor(p: String, t: String = p): Boolean { push(t, "title" to t, "campfirePayload" to p); return t in titles() }
        // With no route set, nothing is suppressed.
        assertFalse(shownFor("?a"))
        app.call(P, "setCurrentRoute", JSONObject().put("pathname", "/chat/42").put("search", "?tab=1"))
        assertFalse(shownFor("/chat/42"))
        // Suppression needs an exact path match. A prefix, a longer path, a query-only payload and
        // an empty payload are all shown.
        assertTrue(shownFor("/chat/4") && shownFor("/chat/42/x") && shownFor("?b") && shownFor("", "empty"))
        app.controller.pause().stop()
        // Once the activity is paused and stopped, even a matching path is shown.
        assertTrue(shownFor("/chat/42", "inactive"))
    }
}
