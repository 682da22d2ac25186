/*
 * Runs a foreground location service that, once started, posts a message to a background handler
 * thread, and that thread asks the fused location provider for high-accuracy updates delivered on
 * its own looper. Each update's latest location is sent as a heartbeat through Utils. If the
 * backend answers with an empty location, the service removes its updates, drops the foreground
 * notification and stops itself. The static instance lets other code reach the running service.
 * onCreate must build the handler before onStartCommand posts to it, and without permission no
 * handler is built and the start command stops the service.
 */
package com.sytenia.campfire.capacitor.backgroundlocation

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process.THREAD_PRIORITY_BACKGROUND
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.sytenia.campfire.R

class BgLocationService : Service() {
  private lateinit var locationProvider : FusedLocationProviderClient
  private lateinit var sharedPreferences : SharedPreferences

  private var serviceLooper: Looper? = null
  private var serviceHandler: ServiceHandler? = null

  companion object {
    /**
     * Set in onCreate and cleared in onDestroy; the location callback and the plugin's
     * stopActiveShare reach the running service through it.
     */
    var instance : BgLocationService? = null

    private const val TAG = "CampfireBGLocationService"
    /**
     * One fixed ID, so every start command updates the same ongoing notification instead of
     * posting another.
     */
    private const val NOTIFICATION_ID = 123454321
  }

  // Handler that receives messages from the thread
  private inner class ServiceHandler(looper: Looper) : Handler(looper) {
    /**
     * Runs on the HandlerThread for each message that onStartCommand sends. It builds a request
     * for an update every 10000 ms, no faster than 10000 ms, batched for at most 60000 ms. It
     * returns early if permission was revoked after the service started, and repeated starts
     * register the same callback object again.
     */
    override fun handleMessage(msg: Message) {
      try {
        val locationRequest = LocationRequest.Builder(10000)
          .setMaxUpdateDelayMillis(60000)
          .setMinUpdateIntervalMillis(10000)
          .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
          .build()

        if (!Utils.hasLocationPermissions(applicationContext)) {
          return
        }

        // Passing this handler's looper makes the callback run on the HandlerThread, so the
        // blocking heartbeat network call inside it stays off the main thread.
        locationProvider.requestLocationUpdates(locationRequest, locationCallback, looper)

        Log.i(TAG, "Requested location updates")
      } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
    }
  }

  /**
   * Only lastLocation of each delivered batch is sent, and a null location sends nothing. A null
   * heartbeat response, from missing configuration or a failed request, leaves the service
   * running.
   */
  private var locationCallback: LocationCallback = object : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
      Log.i(TAG, "Received location updates")
      val location = locationResult.lastLocation

      if (location != null) {
        val response = Utils.commitLocationHeartbeatMutation(sharedPreferences, location)

        // An empty location from the backend means sharing was turned off
        if (response != null && response.me.location == "") {
          // Goes through the static instance; once onDestroy has cleared it, nothing is stopped
          // here.
          instance?.let { service ->
            service.stop()
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
          }
        }
      }
    }
  }

  /**
   * Records the instance and opens the preferences file that the plugin's configure writes token
   * and backendUrl to. Both happen before the permission check, so stop() and the callback have
   * what they need even when no handler thread is created.
   */
  override fun onCreate() {
    instance = this

    locationProvider = LocationServices.getFusedLocationProviderClient(this)

    sharedPreferences = getSharedPreferences(applicationContext.packageName + ".backgroundlocation", Context.MODE_PRIVATE)

    // Without permission no handler is created, and onStartCommand stops the service.
    if (!Utils.hasLocationPermissions(this)) {
      return
    }

    HandlerThread("ServiceStartArguments", THREAD_PRIORITY_BACKGROUND).apply {
      start()

      // Get the HandlerThread's Looper and use it for our Handler
      serviceLooper = looper
      serviceHandler = ServiceHandler(looper)
    }
  }

  /**
   * Takes the notification title and message from intent extras. It falls back to string resources
   * when an extra is absent or the intent is null, as on a sticky restart. It promotes the service
   * to the foreground before asking the handler for updates.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A location foreground service can't start without location permission, for example after
    // it was revoked and the service is restarted.
    if (!Utils.hasLocationPermissions(this)) {
      stopSelf()
      return START_NOT_STICKY
    }

    val backgroundTitle = intent?.getStringExtra("backgroundTitle") ?: getString(R.string.sharing_background_location)
    val backgroundMessage = intent?.getStringExtra("backgroundMessage") ?: getString(R.string.sharing_background_location_description)

    val notification = NotificationCompat.Builder(this, "main")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(backgroundTitle)
      .setContentText(backgroundMessage)
      .setOngoing(true)
      .build()

    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
      else
        0,
    )

    Log.i(TAG, "Started foreground service")

    // Send a message to the handler so it starts requesting location updates
    serviceHandler?.obtainMessage()?.also { msg ->
      serviceHandler?.sendMessage(msg)
    }

    // If we get killed, after returning from here, restart
    return START_STICKY
  }

  /**
   * Clears instance first, so a callback that arrives late finds null and does nothing. It then
   * removes updates and lets the looper finish messages already queued before it quits.
   */
  override fun onDestroy() {
    instance = null
    stop()
    serviceLooper?.quitSafely()
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  /**
   * Removes the location updates only. The callback also stops the foreground and the service,
   * while stopActiveShare only removes the foreground notification.
   */
  fun stop() {
    // Remove any previously-registered location callbacks.
    locationProvider.removeLocationUpdates(locationCallback)

    Log.i(TAG, "Cancelled location updates")
  }
}
