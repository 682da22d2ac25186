// Stand-in for Google Play services' FusedLocationProviderClient. It fuses Android's own
// LocationManager providers: gps and network (gps first for high accuracy, network first
// otherwise), or passive for PRIORITY_PASSIVE. So a run sets the device's location in the
// LocationManager (under Robolectric: shadowOf(locationManager).simulateLocation(location)).
// - getCurrentLocation answers the newest last known location no older than maxUpdateAgeMillis,
//   else the first fix an enabled provider reports next, else null when no provider is enabled.
// - requestLocationUpdates delivers every fix as a LocationResult to the callback on the given
//   looper (the calling thread's looper when null), at most once per minUpdateIntervalMillis per
//   provider, until removeLocationUpdates. Registering a callback again replaces its request.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.TimeUnit

class FusedLocationProviderClient internal constructor(context: Context) {
  private val locationManager =
    context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  private val listeners = HashMap<LocationCallback, List<LocationListener>>()

  private fun providersFor(priority: Int): List<String> {
    val order = when (priority) {
      Priority.PRIORITY_PASSIVE -> listOf(LocationManager.PASSIVE_PROVIDER)
      Priority.PRIORITY_HIGH_ACCURACY -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      else -> listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
    }
    val present = locationManager.allProviders
    return order.filter { it in present }
  }

  private fun ageMillis(location: Location) =
    TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos)

  fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: CancellationToken?): Task<Location> {
    val source = if (cancellationToken != null) TaskCompletionSource<Location>(cancellationToken) else TaskCompletionSource<Location>()
    if (cancellationToken?.isCancellationRequested == true) return source.task

    // request.durationMillis is never read, so the wait ends only when the platform's
    // getCurrentLocation answers; the library completes with null once that duration passes
    // without a fix.
    val providers = providersFor(request.priority)
    val cached = providers
      .mapNotNull { locationManager.getLastKnownLocation(it) }
      .filter { ageMillis(it) <= request.maxUpdateAgeMillis }
      .maxByOrNull { it.elapsedRealtimeNanos }
    if (cached != null) {
      source.trySetResult(cached)
      return source.task
    }

    val enabled = providers.filter { locationManager.isProviderEnabled(it) }
    if (enabled.isEmpty()) {
      source.trySetResult(null)
      return source.task
    }

    // The first fix wins and the other providers' requests are cancelled.
    val signals = enabled.map { CancellationSignal() }
    var unanswered = enabled.size
    cancellationToken?.onCanceledRequested { signals.forEach { it.cancel() } }
    enabled.forEachIndexed { i, provider ->
      locationManager.getCurrentLocation(provider, signals[i], { it.run() }) { location: Location? ->
        synchronized(signals) {
          unanswered--
          if (location != null && source.trySetResult(location)) {
            signals.forEach { it.cancel() }
          } else if (unanswered == 0) {
            source.trySetResult(null)
          }
        }
      }
    }
    return source.task
  }

  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
    val deliveryLooper = looper ?: Looper.myLooper()
      ?: throw IllegalStateException("requestLocationUpdates needs a looper on a thread without one")
    val added = providersFor(request.priority).map { provider ->
      val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
          callback.onLocationResult(LocationResult.create(listOf(location)))
        }

        override fun onLocationChanged(locations: MutableList<Location>) {
          if (locations.isNotEmpty()) callback.onLocationResult(LocationResult.create(locations))
        }
      }
      locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, deliveryLooper)
      listener
    }
    val replaced = synchronized(listeners) { listeners.put(callback, added) }
    replaced?.forEach { locationManager.removeUpdates(it) }
    return done()
  }

  fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
    val removed = synchronized(listeners) { listeners.remove(callback) }
    removed?.forEach { locationManager.removeUpdates(it) }
    return done()
  }

  private fun done(): Task<Void> = TaskCompletionSource<Void>().apply { setResult(null) }.task
}
