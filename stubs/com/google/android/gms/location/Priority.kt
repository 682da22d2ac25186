// Stand-in for Google Play services' location Priority: the accuracy/power levels a location
// request can ask for. FusedLocationProviderClient (stand-in) maps them onto Android providers.
package com.google.android.gms.location

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
  const val PRIORITY_BALANCED_POWER_ACCURACY = 102
  const val PRIORITY_LOW_POWER = 104
  const val PRIORITY_PASSIVE = 105
}
