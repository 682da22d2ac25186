// Stand-in for Google Play services' GeofencingEvent: the transition the geofencing service
// reports to a geofence's PendingIntent. The stand-in service (GeofencingClient.sendTransition)
// fills these extras into the intent, and a run can send them itself:
//   EXTRA_TRANSITION ("com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION"): Int,
//     one of Geofence.GEOFENCE_TRANSITION_*
//   EXTRA_TRIGGERING_IDS ("com.google.android.gms.location.EXTRA_TRIGGERING_GEOFENCE_IDS"):
//     ArrayList<String>, the request ids of the triggering geofences
// fromIntent answers null for an intent without EXTRA_TRANSITION. The triggering geofences carry
// only their request ids (regions 0,0 / 1 m); that is all the app reads of them.
package com.google.android.gms.location

import android.content.Intent

/**
 * Play services' GeofencingEvent also reports an error code (hasError, getErrorCode) and the
 * triggering location; this one holds only the transition and the geofences.
 */
class GeofencingEvent private constructor(
  val geofenceTransition: Int,
  val triggeringGeofences: List<Geofence>?,
) {
  companion object {
    const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION"
    const val EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_GEOFENCE_IDS"

    @JvmStatic
    fun fromIntent(intent: Intent): GeofencingEvent? {
      if (!intent.hasExtra(EXTRA_TRANSITION)) return null
      val transition = intent.getIntExtra(EXTRA_TRANSITION, -1)
      val geofences = intent.getStringArrayListExtra(EXTRA_TRIGGERING_IDS)?.map { id ->
        Geofence(id, 0.0, 0.0, 1f, transition, Geofence.NEVER_EXPIRE, 0)
      }
      return GeofencingEvent(transition, geofences)
    }

    /** The extras of a transition event, to fill into (or send as) a geofence PendingIntent's intent. */
    @JvmStatic
    fun toIntent(transition: Int, requestIds: List<String>): Intent = Intent()
      .putExtra(EXTRA_TRANSITION, transition)
      .putStringArrayListExtra(EXTRA_TRIGGERING_IDS, ArrayList(requestIds))
  }
}
