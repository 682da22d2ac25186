// Stand-in for Google Play services' CurrentLocationRequest: asks for one location, accepting a
// cached one no older than maxUpdateAgeMillis.
package com.google.android.gms.location

class CurrentLocationRequest private constructor(
  val priority: Int,
  val maxUpdateAgeMillis: Long,
  val durationMillis: Long,
) {
  class Builder {
    private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
    private var maxUpdateAgeMillis = 60_000L
    private var durationMillis = Long.MAX_VALUE

    fun setPriority(priority: Int) = apply { this.priority = priority }

    fun setMaxUpdateAgeMillis(millis: Long) = apply {
      require(millis >= 0) { "maxUpdateAgeMillis must be >= 0" }
      maxUpdateAgeMillis = millis
    }

    fun setDurationMillis(millis: Long) = apply {
      require(millis > 0) { "durationMillis must be > 0" }
      durationMillis = millis
    }

    fun build() = CurrentLocationRequest(priority, maxUpdateAgeMillis, durationMillis)
  }
}
