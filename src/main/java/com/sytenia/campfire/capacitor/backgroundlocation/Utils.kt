/*
 * Provides helpers shared by the plugin, service and worker: permission checks, transformations of
 * the GeofenceStore proto that build new instances, an expiry test, and the location heartbeat
 * sent as a GraphQL mutation. The heartbeat reads token and backendUrl from the preferences that
 * the plugin's configure writes. It returns null whenever that configuration is absent or the
 * request or its parsing fails.
 */
package com.sytenia.campfire.capacitor.backgroundlocation

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import com.sytenia.campfire.GeofenceStore
import com.sytenia.campfire.graphql.Client
import java.net.URL
import java.util.ArrayList
import org.json.JSONObject

object Utils {
  /**
   * Requires both coarse and fine location; coarse alone returns false.
   */
  fun hasLocationPermissions(context: Context): Boolean {
    return (ActivityCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED) &&
      (ActivityCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED)
  }

  /**
   * Requires fine location plus, from API 29 on, background location; below API 29, fine location
   * alone is enough.
   */
  fun hasBackgroundLocationPermissions(context: Context): Boolean {
    return (ActivityCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED) &&
      (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        (ActivityCompat.checkSelfPermission(
          context,
          Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED))
  }

  /**
   * Keeps list order. Every entry with a matching id is replaced by newGeofence, and newGeofence
   * is appended only when none matched.
   */
  fun addOrReplaceGeofence(
    geofenceStore: GeofenceStore,
    newGeofence: GeofenceStore.Geofence,
  ): GeofenceStore {
    var didReplace = false
    val newGeofences = ArrayList<GeofenceStore.Geofence>()

    for (geofence in geofenceStore.geofencesList) {
      if (geofence.id == newGeofence.id) {
        newGeofences.add(newGeofence)
        didReplace = true
      } else {
        newGeofences.add(geofence)
      }
    }

    if (!didReplace) {
      newGeofences.add(newGeofence)
    }

    return GeofenceStore.newBuilder().addAllGeofences(newGeofences).build()
  }

  /**
   * Drops every entry whose id matches; a missing id returns a store with the same geofences.
   */
  fun removeGeofence(
    geofenceStore: GeofenceStore,
    geofenceId: String
  ): GeofenceStore {
    val newGeofences = ArrayList<GeofenceStore.Geofence>()
    for (geofence in geofenceStore.geofencesList) {
      if (geofence.id != geofenceId) {
        newGeofences.add(geofence)
      }
    }

    return GeofenceStore.newBuilder().addAllGeofences(newGeofences).build()
  }

  fun isGeofenceExpired(geofence: GeofenceStore.Geofence): Boolean {
    // Integer division turns milliseconds into seconds. At 1000500 ms the clock reads 1000 s, so
    // expireTime 1000 is not yet expired, while 999 is.
    return System.currentTimeMillis() / 1000 > geofence.expireTime
  }

  /**
   * Returns null without sending anything when token or backendUrl is missing. The blocking commit
   * goes to backendUrl plus /graphql. The response must contain data.locationHeartbeat with
   * success and me.location, and any missing field or failure is logged and gives null.
   */
  fun commitLocationHeartbeatMutation(
    sharedPreferences: SharedPreferences,
    location: Location
  ): LocationHeartbeatMutationResponse? {
    val token = sharedPreferences.getString("token", null)
    val backendUrl = sharedPreferences.getString("backendUrl", null)

    if (token == null || backendUrl == null) {
      Log.e("BGUtils", "no token or backendUrl in shared preferences, plugin is misconfigured")
      return null
    }

    // ${'$'} emits a literal dollar sign for the GraphQL variable. The location is sent as a
    // string holding longitude first, so longitude 8.5 and latitude 47.3 become "[8.5, 47.3]".
    val mutation = """{"query": "mutation LocationHeartbeatMutation(${'$'}input: LocationHeartbeatInput!) { locationHeartbeat(input: ${'$'}input) { success me { location }}}", "variables":{"input":{"location": "[${location.longitude}, ${location.latitude}]"}}}"""

    try {
      val commitResponse = Client.commit(URL("$backendUrl/graphql"), token, mutation)
      val root = JSONObject(commitResponse)
      val dataObj = root.getJSONObject("data")
      val locationHeartbeatObj = dataObj.getJSONObject("locationHeartbeat")
      val success = locationHeartbeatObj.getBoolean("success")
      val me = locationHeartbeatObj.getJSONObject("me")
      val meLocation = me.getString("location")

      return LocationHeartbeatMutationResponse(
        success = success,
        me = LocationHeartbeatMutationResponseMe(location = meLocation),
      )
    } catch (ex: Exception) {
      Log.e("BGUtils", "could not commit LocationHeartbeatMutation: $ex")
    }
    return null
  }

  class LocationHeartbeatMutationResponseMe(val location: String)
  class LocationHeartbeatMutationResponse(val success: Boolean, val me: LocationHeartbeatMutationResponseMe)
}
