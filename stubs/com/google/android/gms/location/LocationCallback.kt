// Stand-in for Google Play services' LocationCallback: the app subclasses it to receive the
// LocationResults of FusedLocationProviderClient.requestLocationUpdates (stand-in).
package com.google.android.gms.location

/**
 * Play services' callback also has onLocationAvailability; this one has only the result hook.
 */
open class LocationCallback {
  open fun onLocationResult(locationResult: LocationResult) {}
}
