// Stand-in for Google Play services' GeofencingClient and the geofencing service behind it. The
// registrations (geofence + the PendingIntent to report it to) are kept per application, so every
// client of one application (plugin, receiver, a test) sees the same ones.
// - addGeofences needs ACCESS_FINE_LOCATION, and from API 29 ACCESS_BACKGROUND_LOCATION, else it
//   fails with ApiException 1004 (GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION). A request id
//   already registered is replaced.
// - A geofence is dropped once its expiration duration has passed (a negative one other than
//   NEVER_EXPIRE counts as passed).
// - registeredGeofences / pendingIntentFor read the registrations; sendTransition does what the
//   service does when the device crosses a geofence: it sends the geofence's PendingIntent with
//   the GeofencingEvent extras filled in.
package com.google.android.gms.location

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.WeakHashMap

class GeofencingClient internal constructor(context: Context) {
  private class Registration(val geofence: Geofence, val pendingIntent: PendingIntent, val addedAt: Long) {
    fun expired(now: Long) = geofence.expirationDurationMillis != Geofence.NEVER_EXPIRE &&
      (geofence.expirationDurationMillis < 0 || now >= addedAt + geofence.expirationDurationMillis)
  }

  private val appContext: Context = context.applicationContext ?: context

  private val registrations: LinkedHashMap<String, Registration> =
    synchronized(byApplication) { byApplication.getOrPut(appContext) { LinkedHashMap() } }

  private inline fun <T> live(block: (LinkedHashMap<String, Registration>) -> T): T = synchronized(registrations) {
    val now = SystemClock.elapsedRealtime()
    registrations.values.removeAll { it.expired(now) }
    block(registrations)
  }

  private fun hasPermission(permission: String) =
    appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
    val source = TaskCompletionSource<Void>()
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
    ) {
      source.setException(ApiException(Status(GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)))
      return source.task
    }
    val now = SystemClock.elapsedRealtime()
    // Geofences are stored without the limits Play services enforces. The real service fails with
    // 1000 (GEOFENCE_NOT_AVAILABLE) when location is turned off, with 1001 past 100 active
    // geofences per app, and with 1002 past 5 PendingIntents, so none of these failures can happen
    // here.
    live { map -> request.geofences.forEach { map[it.requestId] = Registration(it, pendingIntent, now) } }
    source.setResult(null)
    return source.task
  }

  fun removeGeofences(requestIds: List<String>): Task<Void> {
    live { map -> requestIds.forEach { map.remove(it) } }
    return done()
  }

  fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
    live { map -> map.values.removeAll { it.pendingIntent == pendingIntent } }
    return done()
  }

  /** The geofences registered now, in the order they were first added. */
  val registeredGeofences: List<Geofence>
    get() = live { map -> map.values.map { it.geofence } }

  fun pendingIntentFor(requestId: String): PendingIntent? = live { map -> map[requestId]?.pendingIntent }

  /**
   * Reports a transition of the registered geofences with these request ids that watch it, one
   * intent per PendingIntent. Answers the request ids reported.
   */
  fun sendTransition(transition: Int, requestIds: List<String>) {
    val targets = live { map ->
      requestIds.mapNotNull { map[it] }.filter { it.geofence.transitionTypes and transition != 0 }
    }
    targets.groupBy { it.pendingIntent }.forEach { (pendingIntent, hit) ->
      pendingIntent.send(appContext, 0, GeofencingEvent.toIntent(transition, hit.map { it.geofence.requestId }))
    }
  }

  private fun done(): Task<Void> = TaskCompletionSource<Void>().apply { setResult(null) }.task

  companion object {
    const val GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004

    /**
     * Registrations live only in this process's memory, so they end with it; Play services keeps
     * geofences in its own process, where they outlive the app's process and are dropped when the
     * device reboots.
     */
    private val byApplication = WeakHashMap<Context, LinkedHashMap<String, Registration>>()
  }
}
