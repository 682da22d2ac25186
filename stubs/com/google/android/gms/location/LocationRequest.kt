// Stand-in for Google Play services' LocationRequest: the settings of a stream of location
// updates, as far as the app sets them (interval, fastest interval, batching delay, priority).
package com.google.android.gms.location

class LocationRequest private constructor(
  val intervalMillis: Long,
  val minUpdateIntervalMillis: Long,
  val maxUpdateDelayMillis: Long,
  val priority: Int,
) {
  class Builder(private val intervalMillis: Long) {
    private var minUpdateIntervalMillis = -1L
    private var maxUpdateDelayMillis = 0L
    private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY

    init {
      require(intervalMillis >= 0) { "intervalMillis must be >= 0" }
    }

    fun setMinUpdateIntervalMillis(millis: Long) = apply {
      require(millis >= 0) { "minUpdateIntervalMillis must be >= 0" }
      minUpdateIntervalMillis = millis
    }

    fun setMaxUpdateDelayMillis(millis: Long) = apply {
      require(millis >= 0) { "maxUpdateDelayMillis must be >= 0" }
      maxUpdateDelayMillis = millis
    }

    /**
     * Takes any number, whereas Play services' builder throws IllegalArgumentException for values
     * other than the Priority constants.
     */
    fun setPriority(priority: Int) = apply { this.priority = priority }

    // An unset fastest interval follows the interval.
    fun build() = LocationRequest(
      intervalMillis,
      if (minUpdateIntervalMillis < 0) intervalMillis else minOf(minUpdateIntervalMillis, intervalMillis),
      maxUpdateDelayMillis,
      priority,
    )
  }
}
