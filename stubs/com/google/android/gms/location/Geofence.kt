// Stand-in for Google Play services' Geofence: a circular region watched for the given
// transitions (a bit mask of GEOFENCE_TRANSITION_*), named by its request id.
package com.google.android.gms.location

class Geofence internal constructor(
  val requestId: String,
  val latitude: Double,
  val longitude: Double,
  val radiusMeters: Float,
  val transitionTypes: Int,
  val expirationDurationMillis: Long,
  val notificationResponsivenessMillis: Int,
) {
  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val GEOFENCE_TRANSITION_DWELL = 4
    const val NEVER_EXPIRE = -1L
  }

  class Builder {
    private var requestId: String? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var radiusMeters = 0f
    private var hasRegion = false
    private var transitionTypes = 0
    private var expirationDurationMillis = NEVER_EXPIRE
    private var notificationResponsivenessMillis = 0

    fun setRequestId(requestId: String) = apply { this.requestId = requestId }

    fun setCircularRegion(latitude: Double, longitude: Double, radiusMeters: Float) = apply {
      require(latitude in -90.0..90.0) { "invalid latitude: $latitude" }
      require(longitude in -180.0..180.0) { "invalid longitude: $longitude" }
      require(radiusMeters > 0) { "invalid radius: $radiusMeters" }
      this.latitude = latitude
      this.longitude = longitude
      this.radiusMeters = radiusMeters
      hasRegion = true
    }

    fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }

    fun setExpirationDuration(durationMillis: Long) = apply { expirationDurationMillis = durationMillis }

    fun setNotificationResponsiveness(millis: Int) = apply {
      require(millis >= 0) { "invalid notification responsiveness: $millis" }
      notificationResponsivenessMillis = millis
    }

    /**
     * build accepts transition types of 0 and an expiration that was never set, which stays
     * NEVER_EXPIRE; Play services' builder throws IllegalArgumentException for both ("Transitions
     * types not set." and "Expiration not set.").
     */
    fun build(): Geofence {
      val id = requireNotNull(requestId) { "Request ID not set." }
      require(hasRegion) { "Geofence region not set." }
      return Geofence(id, latitude, longitude, radiusMeters, transitionTypes, expirationDurationMillis, notificationResponsivenessMillis)
    }
  }
}
