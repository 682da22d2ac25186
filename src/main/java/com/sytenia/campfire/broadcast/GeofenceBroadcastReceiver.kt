/*
 * Handles geofence transition broadcasts from Play services location and acts on each triggering
 * geofence using the app's persisted geofence store. onReceive wraps the platform event in
 * InternalGeofencingEvent. handleGeofencingEventBroadcast then drops orphaned or expired entries,
 * checks start-time conditions and passes entry or exit options to handleGeofenceEvent, which may
 * post a local notification and unregister the geofence. sharedPreferences must be assigned before
 * handling starts, which both entry points do.
 */
package com.sytenia.campfire.broadcast

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import com.sytenia.campfire.Constants
import com.sytenia.campfire.GeofenceStore
import com.sytenia.campfire.R
import com.sytenia.campfire.capacitor.backgroundlocation.Utils
import com.sytenia.campfire.capacitor.backgroundlocation.getGeofenceStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    /**
     * Assigned in onReceive and in the debug entry. hasLocalNotificationsEnabled reads it, so
     * reaching the handling code any other way would throw an uninitialized-property exception.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Holds only the triggering geofences and the transition bitmask, so the debug entry can
     * supply a synthetic event without a GeofencingEvent.
     */
    class InternalGeofencingEvent(
        val triggeringGeofences: List<Geofence>?,
        val geofenceTransition: Int
    )

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        sharedPreferences = context.getSharedPreferences(context.packageName + ".backgroundlocation", Context.MODE_PRIVATE)
        /**
         * Broadcasts with any other action fall through and do nothing.
         */
        if (Constants.GEOFENCE_TRANSITION_ACTION == action) {
            // fromIntent can be null, but otherwise return a newly-initialized event
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            if (geofencingEvent != null) {
                handleGeofencingEventBroadcast(context, InternalGeofencingEvent(geofencingEvent.triggeringGeofences, geofencingEvent.geofenceTransition))
            }
            return
        }
    }

    /**
     * Only unregisters the geofence from the client and does not touch the store. Success or
     * failure is logged asynchronously after this returns.
     */
    private fun removeGeofenceById(geofencingClient: GeofencingClient, geofenceId: String) {
        geofencingClient.removeGeofences(mutableListOf(geofenceId)).addOnSuccessListener {
            Log.i(TAG, "Removed geofence with id $geofenceId")
        }.addOnFailureListener { e: Exception ->
            Log.e(TAG, "Error removing geofence with id $geofenceId: $e")
        }
    }

    /**
     * Follows the same path as onReceive but takes a prebuilt event, skipping the intent parsing
     * and the action check.
     */
    internal fun debugHandleGeofencingEventBroadcast(context: Context, geofencingEvent: InternalGeofencingEvent) {
        sharedPreferences = context.getSharedPreferences(context.packageName + ".backgroundlocation", Context.MODE_PRIVATE)
        handleGeofencingEventBroadcast(context, geofencingEvent)
    }

    /**
     * runBlocking holds the receiver's thread until the store read and any store writes finish.
     * The store is read once into a map keyed by id, and the map is not refreshed after entries
     * are removed during the loop.
     */
    private fun handleGeofencingEventBroadcast(context: Context, geofencingEvent: InternalGeofencingEvent) = runBlocking {
        if (geofencingEvent.triggeringGeofences == null) return@runBlocking

        val storedGeofences = context.getGeofenceStore().data.first()
        val map: MutableMap<String, GeofenceStore.Geofence> = HashMap()
        // If the store held two entries with the same id, the later one would win.
        for (geofence in storedGeofences.geofencesList) {
            map[geofence.id] = geofence
        }

        val geofencingClient = LocationServices.getGeofencingClient(context)

        // Process eligible geofences
        for (triggeredGeofence in geofencingEvent.triggeringGeofences!!) {
            val geofenceId = triggeredGeofence.requestId

            // Sanity check: remove orphaned geofences
            if (!map.containsKey(geofenceId)) {
                Log.i(TAG, "Removing orphaned geofence $geofenceId")
                removeGeofenceById(geofencingClient, geofenceId)
                continue
            }

            val geofence = map[geofenceId]!!

            // Sanity check: remove expired geofences
            if (Utils.isGeofenceExpired(geofence)) {
                // An expired geofence is removed from both the store and the client before any of
                // its actions can run.
                context.getGeofenceStore().updateData { store ->
                    Utils.removeGeofence(store, geofenceId)
                }
                removeGeofenceById(geofencingClient, geofenceId)
                continue
            }

            // Validate conditions
            if (geofence.hasConditions() && !validateGeofenceConditions(geofence.conditions)) {
                continue
            }

            Log.i(TAG, "Handling geofence transition event ${geofencingEvent.geofenceTransition} for geofence ID ${geofence.id}")

            // The transition is a bitmask, so both branches can run for one event. For example, a
            // value of 3 (ENTER 1 plus EXIT 2) triggers onEntry and then onExit, while DWELL alone
            // (4) triggers neither.
            if ((geofencingEvent.geofenceTransition and Geofence.GEOFENCE_TRANSITION_ENTER) > 0 && geofence.hasOnEntry()) {
                handleGeofenceEvent(context, geofencingClient, geofence, geofence.onEntry)
            }
            if ((geofencingEvent.geofenceTransition and Geofence.GEOFENCE_TRANSITION_EXIT) > 0 && geofence.hasOnExit()) {
                handleGeofenceEvent(context, geofencingClient, geofence, geofence.onExit)
            }
        }
    }

    /**
     * The start time is compared in whole seconds: now is milliseconds divided by 1000, so 5,999
     * ms becomes 5 s. A start time equal to now passes. Geofences without a start time always
     * pass.
     */
    private fun validateGeofenceConditions(conditions: GeofenceStore.GeofenceConditions): Boolean {
        // If startTime constraint is present, validate that current time is greater than that
        if (conditions.hasStartTime()) {
            val now = System.currentTimeMillis() / 1000
            if (now < conditions.startTime) {
                Log.i(TAG, "Geofence event failed condition validation: startTime")
                return false
            }
        }
        return true
    }

    /**
     * Only the "meetup-check-in" type is gated by a preference, which defaults to enabled when
     * unset. Every other type is allowed.
     */
    private fun hasLocalNotificationsEnabled(type: String): Boolean {
        if ("meetup-check-in" == type) {
            return sharedPreferences.getBoolean("meetupCheckInNotifications", true)
        }
        return true
    }

    private fun handleGeofenceEvent(context: Context, geofencingClient: GeofencingClient, geofence: GeofenceStore.Geofence, eventOptions: GeofenceStore.GeofenceEventOptions) {
        val geofenceId = geofence.id
        val geofenceType = geofence.type

        if (eventOptions.hasLocalNotification()) {
            if (hasLocalNotificationsEnabled(geofenceType)) {
                val localNotification = eventOptions.localNotification

                // The tap intent carries the notification's route as "campfirePayload" so the
                // activity receiving it can navigate there.
                val tapIntent = Intent().apply {
                    action = Constants.NOTIFICATION_TAP_ACTION
                    setPackage(context.packageName)
                    putExtra("actionId", "tap")
                    putExtra("campfirePayload", localNotification.route)
                }

                // The current time truncated to an Int serves as the request code, keeping
                // separate notifications' PendingIntents distinct. FLAG_ONE_SHOT lets each one
                // fire only once.
                val pendingIntent: PendingIntent = PendingIntent.getActivity(
                    context,
                    System.currentTimeMillis().toInt(),
                    tapIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

                // Uses the "main" channel. On Android 8.0 and later, that channel has to exist for
                // the notification to appear.
                val notification = NotificationCompat.Builder(context, "main")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(localNotification.title)
                    .setContentText(localNotification.description)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)


                val notificationManager = NotificationManagerCompat.from(context)
                // If notification permission is not granted, notify is skipped, but the log line
                // below still runs.
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    notificationManager.notify(System.currentTimeMillis().toInt(), notification.build())
                }

                Log.i(TAG, "Displayed local notification for geofence with id $geofenceId:" + eventOptions.localNotification.title + " / " + eventOptions.localNotification.description)
            }
        }

        // The client removal completes asynchronously, while the store removal is awaited through
        // runBlocking before the method returns.
        if (eventOptions.removeWhenTriggered) {
            geofencingClient.removeGeofences(mutableListOf(geofenceId)).addOnSuccessListener {
                Log.i(TAG, "Removed geofence with id $geofenceId")
            }.addOnFailureListener { e: Exception ->
                Log.e(TAG, "Error removing geofence with id $geofenceId: $e")
            }

            runBlocking {
                context.getGeofenceStore().updateData { store ->
                    Utils.removeGeofence(store, geofenceId)
                }
            }
        }
    }

    companion object {
        private const val TAG = "GeofenceBR"
    }
}
