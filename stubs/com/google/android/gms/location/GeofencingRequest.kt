// Stand-in for Google Play services' GeofencingRequest: the geofences one addGeofences call
// registers.
package com.google.android.gms.location

/**
 * Holds no initial trigger, though Play services' builder also offers setInitialTrigger.
 */
class GeofencingRequest private constructor(val geofences: List<Geofence>) {
  class Builder {
    private val geofences = ArrayList<Geofence>()

    fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }

    fun addGeofences(geofences: List<Geofence>) = apply { this.geofences.addAll(geofences) }

    fun build(): GeofencingRequest {
      require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
      return GeofencingRequest(geofences.toList())
    }
  }
}
