// Stand-in for Google Play services' LocationResult: one delivery of location updates, oldest
// first; lastLocation is the newest.
package com.google.android.gms.location

import android.location.Location

class LocationResult private constructor(val locations: List<Location>) {
  val lastLocation: Location?
    get() = locations.lastOrNull()

  companion object {
    @JvmStatic
    fun create(locations: List<Location>) = LocationResult(locations.toList())
  }
}
