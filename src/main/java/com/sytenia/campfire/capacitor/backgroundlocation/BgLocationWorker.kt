/*
 * Performs one periodic background location check. WorkManager runs doWork, which checks fine and
 * background permission, asks the fused provider for a single current location, and commits that
 * location as a heartbeat on the IO dispatcher. A cached fix up to 15 minutes old is accepted.
 * Without permission the work cancels itself and fails. A failed lookup or a null heartbeat
 * response returns retry, and a null location counts as success.
 */
package com.sytenia.campfire.capacitor.backgroundlocation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class BgLocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  private lateinit var locationClient : FusedLocationProviderClient
  private lateinit var sharedPreferences : SharedPreferences

  companion object {
    const val workName = "CampfireBgLocationWorker"
    private const val TAG = "CampfireBGLocation"
  }

  /**
   * Both clients are built at construction, so doWork never reads an uninitialized lateinit. The
   * preferences file is the one the plugin's configure writes.
   */
  init {
    locationClient = LocationServices.getFusedLocationProviderClient(context)
    sharedPreferences = context.getSharedPreferences(context.packageName + ".backgroundlocation", Context.MODE_PRIVATE)
  }

  override suspend fun doWork(): Result {
    Log.i(TAG, "Starting work")

    if (!Utils.hasBackgroundLocationPermissions(applicationContext)) {
      Log.i(TAG, "Location permissions not granted")
      // Cancels this work by its own id, so the periodic schedule ends until the plugin enqueues
      // it again.
      WorkManager.getInstance(applicationContext)
        .cancelWorkById(id)

      return Result.failure()
    }

    Log.i(TAG, "Attempting to retrieve location")
    val request = CurrentLocationRequest.Builder()
      .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
      .setMaxUpdateAgeMillis(15 * 60 * 1000L)
      .build()
    val cancelSrc = CancellationTokenSource()
    val task = locationClient.getCurrentLocation(request, cancelSrc.token)

    // The work ends only once the location and its heartbeat are done, and a failed lookup or
    // heartbeat is retried.
    val location = try {
      // Passing the token source makes coroutine cancellation also cancel the pending location
      // lookup.
      task.await(cancelSrc)
    } catch (e: Exception) {
      return Result.retry()
    }
    return withContext(Dispatchers.IO) { onLocationSuccess(location) }
  }

  /**
   * Returns retry only when a non-null location's heartbeat yields null, from a missing token or
   * backendUrl or a failed request or parse; every other path returns success.
   */
  internal fun onLocationSuccess(location: Location?): Result {
    Log.i(TAG, "onLocationSuccess")

    if (location != null) {
      Log.i(TAG, "Current Location = [lat : ${location.latitude}, lng : ${location.longitude}]")
      Log.i(TAG, "Location timestamp = ${location.time}")

      // The blocking commit runs on the IO dispatcher, off the main thread.
      if (Utils.commitLocationHeartbeatMutation(sharedPreferences, location) == null) {
        return Result.retry()
      }
    }
    return Result.success()
  }
}
