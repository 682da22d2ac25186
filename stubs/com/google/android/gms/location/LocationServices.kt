// Stand-in for Google Play services' LocationServices: hands out the location clients. The fused
// client works on Android's LocationManager; the geofencing client keeps its registrations per
// application, so every client of one application sees the same geofences.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

  @JvmStatic
  fun getGeofencingClient(context: Context) = GeofencingClient(context)
}
