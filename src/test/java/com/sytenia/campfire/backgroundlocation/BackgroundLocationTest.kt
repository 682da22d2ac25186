/*
 * Exercises the CampfireBackgroundLocation plugin end to end. Calls go through AppHarness, and
 * heartbeats land on a local HeartbeatBackend. Geofences are checked both in the persisted
 * GeofenceStore and in the geofencing client's registered list. Each test gets a fresh harness
 * from its own instance fields and an emptied store from clearStore. The helpers ok, add, until
 * and beat poll, because plugin work finishes on other threads. The last tests call Utils directly
 * for list order, expiry and heartbeat parsing.
 */
package com.sytenia.campfire.backgroundlocation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.sytenia.campfire.AppHarness
import com.sytenia.campfire.GeofenceStore
import com.sytenia.campfire.backend.HeartbeatBackend
import com.sytenia.campfire.broadcast.GeofenceBroadcastReceiver
import com.sytenia.campfire.capacitor.backgroundlocation.BgLocationService
import com.sytenia.campfire.capacitor.backgroundlocation.Utils
import com.sytenia.campfire.capacitor.backgroundlocation.getGeofenceStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BackgroundLocationTest {
    /**
     * A local fake backend that accepts the token "tok". The tests pass its url to configure and
     * read the heartbeats it records.
     */
    private val backend = HeartbeatBackend("tok")
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Created per test instance, so each test boots its own activity and starts with an empty
     * script list.
     */
    private val app = AppHarness.start()
    private val geo get() = LocationServices.getGeofencingClient(ctx)
    private val lm get() = shadowOf(ctx.getSystemService(LocationManager::class.java))
    private val prefs get() = ctx.getSharedPreferences("com.sytenia.campfire.backgroundlocation", 0)
    private val now get() = System.currentTimeMillis() / 1000
    /**
     * Fixed when the instance is built, 86400 s after now. All expireTime and startTime values
     * here are in seconds.
     */
    private val inDay = now + 86400

    /**
     * Resets the persisted geofence list before each test, so fences stored by one test cannot
     * leak into the next.
     */
    @Before fun clearStore() = runBlocking { ctx.getGeofenceStore().updateData { GeofenceStore.getDefaultInstance() }; Unit }
    @After fun close() = backend.close()

    private fun grant() = shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS)
    /**
     * A reply is a script containing fromNative. Some methods answer after the first drain, so
     * this polls up to 200 times, 10 ms apart (about 2 s), and returns whatever arrived.
     */
    private fun call(method: String, o: JSONObject = JSONObject()): String {
        var s = app.call("CampfireBackgroundLocation", method, o).joinToString()
        repeat(200) { if ("fromNative" in s) return s; Thread.sleep(10); s += app.scripts().joinToString() }
        return s
    }
    private fun ok(method: String, o: JSONObject = JSONObject()) = call(method, o).also { assertTrue(it, "\"success\":true" in it) }
    /**
     * Polls the condition up to 200 times, 20 ms apart (about 4 s). It drains scripts between
     * tries so plugin callbacks keep running, and fails the test if time runs out.
     */
    private fun until(what: () -> Boolean) { repeat(200) { if (what()) return; Thread.sleep(20); app.scripts() }; fail("timed out") }
    /**
     * Up to 100 rounds of draining and then waiting 50 ms for a heartbeat. Returns the first
     * heartbeat's location text, longitude first: fix(52.5, 13.4) gives "[13.4, 52.5]". Returns
     * null if none arrives.
     */
    private fun beat(): String? { repeat(100) { app.scripts(); backend.awaitHeartbeat(50)?.let { return it } }; return null }
    private fun stored() = runBlocking { ctx.getGeofenceStore().data.first().geofencesList.map { it.id } }
    private fun registered() = geo.registeredGeofences.map { it.requestId }
    private fun configure() = ok("configure", JSONObject().put("token", "tok").put("backendUrl", backend.url))
    private fun note(id: String) = JSONObject().put("localNotification", JSONObject().put("title", "T$id").put("description", "D$id").put("route", "/r/$id"))
    /**
     * Builds addGeofence options. By default: a meetup fence at 52.5, 13.4 with a 100 m radius,
     * expiring in a day, with a notification on entry and nothing on exit.
     */
    private fun fence(id: String, expire: Long = inDay, entry: JSONObject? = note(id), exit: JSONObject? = null, type: String = "meetup") =
        JSONObject().put("id", id).put("type", type).put("latitude", 52.5).put("longitude", 13.4).put("radiusMeters", 100)
            .put("expireTime", expire).putOpt("onEntry", entry).putOpt("onExit", exit)
    /**
     * Each add waits until its id is persisted, so later steps see an updated store.
     */
    private fun add(vararg fences: JSONObject) { fences.forEach { ok("addGeofence", it); until { it.getString("id") in stored() } } }
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    private fun notes(): List<Notification> = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    /**
     * Fires the transition through the geofencing client, then drains so the receiver's work runs
     * before the next assertion.
     */
    private fun transition(t: Int, vararg ids: String) { geo.sendTransition(t, ids.toList()); app.scripts() }

    @Test fun permissionsCheckedAndSettingsOpened() {
        // With nothing granted the plugin reports background location as denied; after grant() it
        // reports granted.
        assertTrue("\"backgroundLocation\":\"denied\"" in call("checkPermissions"))
        grant()
        assertTrue("\"backgroundLocation\":\"granted\"" in call("checkPermissions"))
        // requestPermissions opens the app's details page in Settings instead of a permission
        // dialog. Even a cancelled return from that page resolves the call with success.
        app.call("CampfireBackgroundLocation", "requestPermissions", JSONObject())
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        assertEquals("package:com.sytenia.campfire", started.intent.dataString)
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertTrue("\"success\":true" in app.scripts().joinToString())
    }

    @Test fun configureAndPreferencesKept() {
        configure()
        ok("updatePreferences", JSONObject().put("meetupCheckInNotifications", false))
        assertEquals("tok", prefs.getString("token", null))
        assertEquals(backend.url, prefs.getString("backendUrl", null))
        assertFalse(prefs.getBoolean("meetupCheckInNotifications", true))
    }

    @Test fun listenerWorkPostsHeartbeat() {
        // SynchronousExecutor runs WorkManager jobs inline, so the enqueued worker posts its
        // heartbeat without real scheduling.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        grant(); configure()
        lm.simulateLocation(fix(52.5, 13.4))
        ok("startListener")
        val work = WorkManager.getInstance(ctx)
        // The listener runs as unique work named CampfireBgLocationWorker; single() also checks
        // that exactly one entry exists.
        fun state() = work.getWorkInfosForUniqueWork("CampfireBgLocationWorker").get().single().state
        assertEquals("[13.4, 52.5]", beat())
        ok("stopListener")
        assertEquals(WorkInfo.State.CANCELLED, state())
        // With background location revoked, startListener still answers success, but its unique
        // work ends cancelled and no heartbeat arrives within 200 ms.
        shadowOf(ctx).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        ok("startListener")
        until { state() == WorkInfo.State.CANCELLED }
        assertNull(backend.awaitHeartbeat(200))
    }

    @Test fun activeShareServicePostsUntilSharingOff() {
        // Before grant and configure, startActiveShare rejects with the permissions message.
        assertTrue("insufficient location permissions" in call("startActiveShare"))
        grant(); configure()
        ok("startActiveShare", JSONObject().put("backgroundTitle", "Sharing").put("backgroundMessage", "Live"))
        // The plugin only starts the service intent. The test builds the service from that intent
        // so it can run onCreate and onStartCommand itself.
        val service = Robolectric.buildService(BgLocationService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
        val shown = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Sharing", shown.text(Notification.EXTRA_TITLE))
        assertEquals("Live", shown.text(Notification.EXTRA_TEXT))
        fun listening() = lm.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty()
        until(::listening)
        lm.simulateLocation(fix(1.5, 2.5))
        assertEquals("[2.5, 1.5]", beat())
        // After the backend turns sharing off, the clock moves 11 s and the next fix is still
        // posted. The answer to that fix makes the service stop its location requests and leave
        // the foreground.
        backend.turnOffSharing()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        lm.simulateLocation(fix(3.5, 4.5))
        assertEquals("[4.5, 3.5]", beat())
        until { !listening() && shadowOf(service.get()).isForegroundStopped }
        // A later start command on the same service resumes listening, until stopActiveShare ends
        // it.
        service.startCommand(0, 2)
        until(::listening)
        ok("stopActiveShare")
        assertFalse(listening())
        // With fine location revoked, a freshly started service stops itself without ever showing
        // a foreground notification.
        shadowOf(ctx).denyPermissions(ACCESS_FINE_LOCATION)
        val revoked = Robolectric.buildService(BgLocationService::class.java).create().startCommand(0, 3).get()
        assertTrue(shadowOf(revoked).isStoppedBySelf)
        assertNull(shadowOf(revoked).lastForegroundNotification)
    }

    @Test fun addGeofenceStoresAndRegisters() {
        // Permission is checked before any field, so without it the error is the permission
        // message even though the options are complete.
        assertTrue("background location permissions not granted" in call("addGeofence", fence("g")))
        grant()
        // Each required key is removed in turn, and each removal has to produce its own "not
        // provided" message.
        for (key in listOf("id", "type", "latitude", "longitude", "radiusMeters", "expireTime")) {
            assertTrue(key, "$key not provided in addGeofence" in call("addGeofence", fence("g").apply { remove(key) }))
        }
        add(fence("g", exit = JSONObject().put("removeWhenTriggered", true)))
        // The stored proto keeps the nested entry notification and the exit flag exactly as they
        // were sent.
        val g = runBlocking { ctx.getGeofenceStore().data.first() }.geofencesList.single()
        assertEquals("/r/g", g.onEntry.localNotification.route)
        assertTrue(g.onExit.removeWhenTriggered)
        assertEquals(listOf("g"), registered())
    }

    @Test fun removeAndRefreshGeofences() {
        grant()
        assertTrue("id not provided in removeGeofence" in call("removeGeofence"))
        add(fence("a"), fence("b"))
        ok("removeGeofence", JSONObject().put("id", "a"))
        until { stored() == listOf("b") }
        assertEquals(listOf("b"), registered())
        ok("removeAllGeofences")
        until { stored().isEmpty() }
        assertEquals(emptyList<String>(), registered())
        // Sets up the refresh case. "old" expired a minute ago, and "live" is removed from the
        // client only, so the store and the client disagree.
        add(fence("live"), fence("old", expire = now - 60))
        geo.removeGeofences(listOf("live"))
        ok("refreshAllGeofences")
        assertEquals(listOf("live"), stored())
        assertEquals(listOf("live"), registered())
    }

    @Test fun transitionHandledByReceiver() {
        grant()
        // Four fences: a meetup check-in, one whose startTime is a day away, an exit-only fence
        // removed when it triggers, and one already expired.
        add(fence("m", type = "meetup-check-in"), fence("later").put("conditions", JSONObject().put("startTime", inDay)),
            fence("once", entry = null, exit = note("once").put("removeWhenTriggered", true)), fence("old", expire = now - 60))
        // Entering m posts one notification with its title, and a content intent whose
        // campfirePayload extra is the route /r/m.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "m")
        val shown = notes().single()
        assertEquals("Tm", shown.text(Notification.EXTRA_TITLE))
        assertEquals("/r/m", shadowOf(shown.contentIntent).savedIntent.getStringExtra("campfirePayload"))
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // With meetup check-in notifications turned off, entering m stays silent. "later" is also
        // silent because its startTime has not come.
        ok("updatePreferences", JSONObject().put("meetupCheckInNotifications", false))
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "m", "later")
        assertTrue(notes().isEmpty())
        // Exiting "once" shows its exit notification, then removeWhenTriggered deletes it from
        // both the store and the client.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "once")
        assertEquals("Donce", notes().single().text(Notification.EXTRA_TEXT))
        assertFalse("once" in stored() || "once" in registered())
        // "orphan" exists only in the client and uses m's pending intent, so its transition
        // reaches the same receiver.
        val orphan = Geofence.Builder().setRequestId("orphan").setCircularRegion(1.0, 1.0, 9f).setTransitionTypes(1).build()
        geo.addGeofences(GeofencingRequest.Builder().addGeofence(orphan).build(), geo.pendingIntentFor("m")!!)
        // One broadcast names the expired fence and the orphan. Afterwards neither is in the store
        // or the client, and only m and later remain, in order.
        ctx.sendBroadcast(GeofencingEvent.toIntent(Geofence.GEOFENCE_TRANSITION_ENTER, listOf("old", "orphan"))
            .setClass(ctx, GeofenceBroadcastReceiver::class.java).setAction("com.sytenia.campfire.GEOFENCE_TRANSITION"))
        app.scripts()
        assertEquals(listOf("m", "later"), stored())
        assertEquals(listOf("m", "later"), registered())
    }

    @Test fun debugTriggerShowsEveryEntryNotification() {
        grant()
        add(fence("a"), fence("b"))
        ok("debugForceTriggerAllEntryEvents")
        // notification ids are the millisecond, so b's may replace a's
        assertTrue(notes().map { it.text(Notification.EXTRA_TITLE) }.contains("Tb"))
        // The log shows a notification built for a and then for b, even though only b's may still
        // be visible.
        assertEquals(listOf("a", "b"), ShadowLog.getLogsForTag("GeofenceBR").mapNotNull { Regex("notification for geofence with id (\\w+):T").find(it.msg)?.groupValues?.get(1) })
    }

    @Test fun geofenceRequestMaskAndExpiry() {
        grant()
        add(fence("n", entry = null), fence("e"), fence("x", entry = null, exit = note("x")), fence("ex", exit = note("ex")))
        // The transition mask follows the actions present: none 0, entry 1, exit 2, both 3. These
        // are Geofence's ENTER and EXIT bit flags.
        assertEquals(mapOf("n" to 0, "e" to 1, "x" to 2, "ex" to 3), geo.registeredGeofences.associate { it.requestId to it.transitionTypes })
        // The expiration duration is expireTime in ms minus now, within 5 s: about 86400000 ms for
        // inDay.
        assertEquals((inDay * 1000 - System.currentTimeMillis()).toDouble(), geo.registeredGeofences[0].expirationDurationMillis.toDouble(), 5000.0)
        fun expires(t: Long) = Utils.isGeofenceExpired(GeofenceStore.Geofence.newBuilder().setExpireTime(t).build())
        // A fence that expires exactly now is still live, and one a second earlier is expired, so
        // expiry means strictly before now.
        assertFalse(expires(now))
        assertTrue(expires(now - 1))
    }

    @Test fun addOrReplaceKeepsOrder() {
        fun g(id: String, type: String = "") = GeofenceStore.Geofence.newBuilder().setId(id).setType(type).build()
        // Replacing b keeps it at index 1 instead of appending it, and removing b drops only that
        // id.
        var s = listOf("a", "b", "c").fold(GeofenceStore.getDefaultInstance()) { acc, id -> Utils.addOrReplaceGeofence(acc, g(id)) }
        s = Utils.addOrReplaceGeofence(s, g("b", "new"))
        assertEquals(listOf("a", "b", "c"), s.geofencesList.map { it.id })
        assertEquals("new", s.geofencesList[1].type)
        assertEquals(listOf("a", "c"), Utils.removeGeofence(s, "b").geofencesList.map { it.id })
    }

    @Test fun heartbeatAnswerParsedOrNull() {
        // Writes the token and url into a scratch preferences file and posts one fix directly,
        // without going through the plugin.
        fun post(token: String?, url: String?) = Utils.commitLocationHeartbeatMutation(
            ctx.getSharedPreferences("hb", 0).apply { edit().putString("token", token).putString("backendUrl", url).commit() }, fix(51.5, -0.1))
        val answer = post("tok", backend.url)!!
        assertTrue(answer.success)
        assertEquals("[-0.1, 51.5]", answer.me.location)
        backend.turnOffSharing()
        // With sharing off the answer still parses, but the location comes back as an empty
        // string.
        assertEquals("", post("tok", backend.url)!!.me.location)
        // A rejected token, a missing token and an unreachable backend each give null rather than
        // throwing.
        assertNull(post("bad", backend.url))
        assertNull(post(null, backend.url))
        backend.close()
        assertNull(post("tok", backend.url))
    }
}
