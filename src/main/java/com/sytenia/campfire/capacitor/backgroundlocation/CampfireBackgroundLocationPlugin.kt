/*
 * Exposes a Capacitor plugin that connects the web layer to three background location mechanisms:
 * a periodic WorkManager job, the foreground BgLocationService for active sharing, and geofences.
 * configure writes token and backendUrl into the shared preferences file that the worker and the
 * service read. Geofences are kept in a proto DataStore and mirrored to the Play services
 * GeofencingClient, all registered against one broadcast PendingIntent, and refreshAllGeofences
 * rebuilds the client side from the store while dropping expired entries. Permission status
 * strings gate the sharing and geofence calls, and requestPermissions either prompts or opens the
 * app settings screen.
 */
package com.sytenia.campfire.capacitor.backgroundlocation

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import androidx.core.app.ServiceCompat
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.common.util.Strings
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.sytenia.campfire.Constants
import com.sytenia.campfire.GeofenceStore
import com.sytenia.campfire.broadcast.GeofenceBroadcastReceiver
import com.sytenia.campfire.util.CapacitorUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException

/**
 * The delegate gives one DataStore for this file, and every read and update below goes through it
 * via getGeofenceStore.
 */
val Context.geofenceStore: DataStore<GeofenceStore> by dataStore(
  fileName = "campfire_geofences.pb",
  serializer = GeofenceStoreSerializer,
)

// The property's own getter already has this name on the JVM.
@JvmName("geofenceStoreOf")
fun Context.getGeofenceStore(): DataStore<GeofenceStore> = geofenceStore

@CapacitorPlugin(
    name = "CampfireBackgroundLocation",
    permissions = [Permission(
        strings = [Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION]
    )]
)
class CampfireBackgroundLocationPlugin : Plugin() {

    private lateinit var sharedPreferences: SharedPreferences

    private lateinit var geofencingClient: GeofencingClient

    private var bgLocationService: BgLocationService? = null

    /**
     * Built lazily on first use. Request code 0 with FLAG_UPDATE_CURRENT makes every use resolve
     * to the same PendingIntent, which removeGeofences(geofencePendingIntent) relies on to clear
     * all registered geofences at once. FLAG_MUTABLE lets the geofencing service fill the event
     * extras into the intent.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        intent.setPackage(context.packageName)
        intent.action = Constants.GEOFENCE_TRANSITION_ACTION

        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    companion object {
        private const val TAG = "CampfireBGLocation"
    }

    override fun load() {
        super.load()
        sharedPreferences = context.getSharedPreferences(context.packageName + ".backgroundlocation", Context.MODE_PRIVATE)

        geofencingClient = LocationServices.getGeofencingClient(context)
    }

    /**
     * Returns granted, denied or prompt. For example, on API 30 without background permission the
     * result is always denied, which matches requestPermissions sending the user to the settings
     * screen from API 30 on. On API 29 with a pending rationale for fine location, the result is
     * prompt.
     */
    private fun getBackgroundLocationPermissionStatus(): String {
        if (Utils.hasBackgroundLocationPermissions(context)) return "granted"

        // from Android 11 on, background location cannot be requested with a runtime prompt
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return "denied"

        // Without a pending rationale the status is denied, and that includes a user who has never
        // been asked.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) return "denied"

        // a rationale should be shown, so the permission can still be requested
        return "prompt"
    }

    /**
     * Uses the same rationale logic as above but for foreground location only, with no API-level
     * cutoff; startActiveShare requires granted.
     */
    private fun getLocationPermissionStatus(): String {
        if (Utils.hasLocationPermissions(context)) return "granted"

        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) return "denied"

        // a rationale should be shown, so the permission can still be requested
        return "prompt"
    }

    @PluginMethod
    override fun checkPermissions(call: PluginCall) {
        val backgroundLocationPermissionStatus = getBackgroundLocationPermissionStatus()

        val ret = JSObject()
        ret.put("backgroundLocation", backgroundLocationPermissionStatus)
        call.resolve(ret)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Prompts at runtime only below API 30 and only when a rationale is pending. Every other
        // case, including a first request, opens this app's details page in settings. Both paths
        // resolve the call without returning a status.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
        ) {
            super.requestAllPermissions(call, "requestPermissionsResult")
            return
        }

        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
        startActivityForResult(call, intent, "openLocationSettingsResult")
    }

    @ActivityCallback
    fun openLocationSettingsResult(call: PluginCall, result: ActivityResult) {
        call.resolve()
    }

    @PermissionCallback
    fun requestPermissionsResult(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        val token = call.getString("token")
        val backendUrl = call.getString("backendUrl")

        sharedPreferences
            .edit()
            .putString("token", token)
            .putString("backendUrl", backendUrl)
            .apply()

        call.resolve()
    }

    @PluginMethod
    fun updatePreferences(call: PluginCall) {
        val editor = sharedPreferences.edit()
        call.getBoolean("meetupCheckInNotifications")?.let {
            editor.putBoolean("meetupCheckInNotifications", it)
        }
        editor.apply()
        call.resolve()
    }

    @PluginMethod
    fun startListener(call: PluginCall) {
        try {
            // CANCEL_AND_REENQUEUE replaces any schedule under the same unique name. Repeated
            // calls therefore restart the 15-minute period instead of adding jobs, and 15 minutes
            // is the shortest period WorkManager allows.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    BgLocationWorker.workName,
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    PeriodicWorkRequestBuilder<BgLocationWorker>(
                        15,
                        TimeUnit.MINUTES
                    ).build()
                )

            Log.i(TAG, "enqueued periodic work for background location tracking")
        } catch (e: Exception) {
            call.reject(e.message)
            return
        }

        call.resolve()
    }

    @PluginMethod
    fun stopListener(call: PluginCall) {
        try {
            // Cancels by the unique name that startListener enqueued under, which also stops a run
            // already in progress.
            WorkManager
                .getInstance(context)
                .cancelUniqueWork(BgLocationWorker.workName)

            Log.i(TAG, "cancelled periodic work for background location tracking")
        } catch (e: Exception) {
            call.reject(e.message)
        }

        call.resolve()
    }

    @PluginMethod
    fun startActiveShare(call: PluginCall) {
        // Titles may be null, and the service then uses its string resources. On API 26 and above,
        // startForegroundService obliges the service to call startForeground promptly, which its
        // onStartCommand does.
        if (getLocationPermissionStatus() != "granted") {
            call.reject("insufficient location permissions")
            return
        }

        try {
            val intent = Intent(context, BgLocationService::class.java)
            intent.putExtra("backgroundTitle", call.getString("backgroundTitle"))
            intent.putExtra("backgroundMessage", call.getString("backgroundMessage"))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (e: Exception) {
            call.reject("could not start foreground location service")
        }

        call.resolve()
    }

    @PluginMethod
    fun stopActiveShare(call: PluginCall) {
        try {
            // Removes updates and the notification but does not stop the service itself. A null
            // instance means no service is running, and the call still resolves.
            val service = BgLocationService.instance
            if (service != null) {
                service.stop()
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }

            call.resolve()
        } catch (e: Exception) {
            call.reject("could not stop foreground location service: " + e.toString())
            return
        }
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun addGeofence(call: PluginCall) {
        // Validates the call into a proto. It then launches the DataStore write and registers the
        // geofence with the client in parallel, and it settles the call only on the client's
        // result. A JSONException from malformed nested objects propagates out.
        if (getBackgroundLocationPermissionStatus() != "granted") {
            call.reject("background location permissions not granted")
            return
        }

        val geofence: GeofenceStore.Geofence
        try {
            geofence = getGeofenceFromPluginCall(call)
        } catch (e: IllegalArgumentException) {
            call.reject(e.message)
            return
        }

        // The store update runs asynchronously on the IO dispatcher, tied to the activity's
        // lifecycle.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val geofenceStore = context.getGeofenceStore()
            geofenceStore.updateData {
                Log.i(TAG, "Read from geofence store, number of existing geofences: ${it.geofencesCount}")
                // Replaces a stored geofence with the same id in place, or appends the new one.
                Utils.addOrReplaceGeofence(it, geofence)
            }
        }

        val geofencingRequest = createGeofenceRequest(geofence)

        geofencingClient
            .addGeofences(geofencingRequest, geofencePendingIntent)
            .addOnSuccessListener {
                Log.i(TAG, "successfully created geofence with id ${geofence.id}")
                call.resolve()
            }
            .addOnFailureListener {
                Log.i(TAG, "failed creating geofence with id ${geofence.id} $it")
                call.reject("failed creating geofence with id ${geofence.id}")
            }
    }

    @PluginMethod
    fun removeGeofence(call: PluginCall) {
        // Removes the id from the store and from the client; an unknown id leaves the store
        // unchanged.
        val id = call.getString("id")
        if (id == null) {
            call.reject("id not provided in removeGeofence")
            return
        }

        activity.lifecycleScope.launch(Dispatchers.IO) {
            val geofenceStore = context.getGeofenceStore()
            geofenceStore.updateData {
                Utils.removeGeofence(it, id)
            }
        }

        // Independent of the store write above, and the call settles on this result.
        geofencingClient.removeGeofences(listOf(id))
            .addOnSuccessListener {
                Log.i(TAG, "Removed geofence with id $id")
                call.resolve()
            }
            .addOnFailureListener {
                call.reject("Error removing geofence with id $id: $it")
            }
    }

    @PluginMethod
    fun removeAllGeofences(call: PluginCall) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val geofenceStore = context.getGeofenceStore()
            geofenceStore.updateData { GeofenceStore.getDefaultInstance() }
        }

        // Removing by the shared PendingIntent clears every geofence this plugin registered.
        geofencingClient.removeGeofences(geofencePendingIntent)
            .addOnSuccessListener {
                Log.i(TAG, "Removed all geofences")
                call.resolve()
            }
            .addOnFailureListener {
                call.reject("Error removing all geofences: $it")
            }
    }

    @PluginMethod
    fun refreshAllGeofences(call: PluginCall) {
        // Clears all registered geofences first, then re-registers each unexpired stored one, so
        // the client ends up matching the store. Expired entries are dropped from a working copy
        // that replaces the store afterward. Per-geofence registration results are only logged,
        // and the call resolves without waiting for them.
        if (getBackgroundLocationPermissionStatus() != "granted") {
            call.reject("background location permissions not granted")
            return
        }


        geofencingClient.removeGeofences(geofencePendingIntent)
            .addOnSuccessListener {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    // Takes a single snapshot of the store rather than observing it.
                    val store = context.getGeofenceStore().data.first()
                    var mutatedStore = store

                    for (geofence in store.geofencesList) {
                        if (Utils.isGeofenceExpired(geofence)) {
                            mutatedStore = Utils.removeGeofence(mutatedStore, geofence.id)
                            continue
                        }

                        val geofencingRequest = createGeofenceRequest(geofence)

                        geofencingClient
                            .addGeofences(geofencingRequest, geofencePendingIntent)
                            .addOnSuccessListener {
                                Log.i(TAG, "successfully created geofence with id ${geofence.id}")
                            }
                            .addOnFailureListener {
                                Log.i(TAG, "failed creating geofence with id ${geofence.id} $it")
                            }
                    }

                    // persist the store without the expired geofences
                    context.getGeofenceStore().updateData { mutatedStore }

                    call.resolve()
                }
            }
            .addOnFailureListener {
                call.reject("failed to remove all geofences")
            }
    }

    // Debugging only: triggers an entry event for all stored geofences,
    // regardless of whether we are really inside the geofences.
    @PluginMethod
    @Throws(InterruptedException::class)
    fun debugForceTriggerAllEntryEvents(call: PluginCall) {
        if (getBackgroundLocationPermissionStatus() != "granted") {
            call.reject("background location permissions not granted")
            return
        }

        // runBlocking holds the calling thread until the store read and the receiver call finish.
        // The built Geofence objects carry only the stored ids, and the region at 0,0 and the
        // other values are fields the builder requires.
        runBlocking {
            val receiver = GeofenceBroadcastReceiver()
            val geofences = context.getGeofenceStore().data.first().geofencesList
            val triggeringGeofences = geofences.map { geofence ->
                Geofence.Builder()
                    .setRequestId(geofence.id)
                    .setCircularRegion(0.0, 0.0, 1f)
                    .setExpirationDuration(1000L)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setNotificationResponsiveness(10000)
                    .build()
            }
            val event = GeofenceBroadcastReceiver.InternalGeofencingEvent(triggeringGeofences, Geofence.GEOFENCE_TRANSITION_ENTER)
            receiver.debugHandleGeofencingEventBroadcast(context, event)
        }
        call.resolve()
    }

    @Throws(JSONException::class)
    private fun getGeofenceFromPluginCall(call: PluginCall): GeofenceStore.Geofence {
        val id = call.getString("id")
        if (Strings.isEmptyOrWhitespace(id)) {
            throw IllegalArgumentException("id not provided in addGeofence")
        }

        val type = call.getString("type")
        if (Strings.isEmptyOrWhitespace(type)) {
            throw IllegalArgumentException("type not provided in addGeofence")
        }

        val latitude: Double = call.getDouble("latitude") ?: throw IllegalArgumentException("latitude not provided in addGeofence")
        val longitude: Double = call.getDouble("longitude") ?: throw IllegalArgumentException("longitude not provided in addGeofence")
        val radiusMeters: Float = call.getFloat("radiusMeters") ?: throw IllegalArgumentException("radiusMeters not provided in addGeofence")

        val expireTime: Long = CapacitorUtils.getLong(call, "expireTime") ?: throw IllegalArgumentException("expireTime not provided in addGeofence")

        val geofenceBuilder: GeofenceStore.Geofence.Builder = GeofenceStore.Geofence.newBuilder()
            .setId(id)
            .setType(type)
            .setLatitude(latitude)
            .setLongitude(longitude)
            .setRadiusMeters(radiusMeters)
            .setExpireTime(expireTime)

        val conditionsJS = call.getObject("conditions", null)
        if (conditionsJS != null) {
            val conditions = GeofenceStore.GeofenceConditions.newBuilder()
            // getLong throws JSONException when startTime is missing, and addGeofence does not
            // catch that exception.
            conditions.setStartTime(conditionsJS.getLong("startTime"))
            geofenceBuilder.conditions = conditions.build()
        }

        val onEntryJS = call.getObject("onEntry", null)
        if (onEntryJS != null) {
            geofenceBuilder.onEntry = getGeofenceEventOptionsFromJSObject(onEntryJS)
        }

        val onExitJS = call.getObject("onExit", null)
        if (onExitJS != null) {
            geofenceBuilder.onExit = getGeofenceEventOptionsFromJSObject(onExitJS)
        }

        return geofenceBuilder.build()
    }

    @Throws(JSONException::class)
    private fun getGeofenceEventOptionsFromJSObject(obj: JSObject): GeofenceStore.GeofenceEventOptions {
        val builder = GeofenceStore.GeofenceEventOptions.newBuilder()
        // getBoolean can return null, and comparing with true turns null into false.
        builder.removeWhenTriggered = obj.getBoolean("removeWhenTriggered", false) == true

        val localNotificationJS = obj.getJSObject("localNotification", null)
        if (localNotificationJS != null) {
            val title = localNotificationJS.getString("title") ?: throw IllegalArgumentException("localNotification specified without title")
            val description = localNotificationJS.getString("description") ?: throw IllegalArgumentException("localNotification specified without description")

            // optional: get route from object
            val route = localNotificationJS.getString("route", "")

            // route defaults to the empty string when it is absent.
            builder.localNotification = GeofenceStore.LocalNotificationOptions.newBuilder()
                .setTitle(title)
                .setDescription(description)
                .setRoute(route)
                .build()
        }

        return builder.build()
    }

    internal fun createGeofenceRequest(geofence: GeofenceStore.Geofence): GeofencingRequest {
        val geofenceBuilder = Geofence.Builder()

        // expireTime is in seconds and the clock in milliseconds. For example, expireTime 1000
        // with the clock at 400000 ms gives 1000000 - 400000 = 600000 ms, so the geofence lapses
        // in 10 minutes.
        val expireDuration = geofence.expireTime * 1000 - System.currentTimeMillis()
        geofenceBuilder
            .setRequestId(geofence.id)
            // geofence events may be delivered with a delay of up to 5 minutes
            .setNotificationResponsiveness(5 * 60 * 1000)
            .setCircularRegion(geofence.latitude, geofence.longitude, geofence.radiusMeters)
            .setExpirationDuration(expireDuration)

        // Bit mask from the optional event options: onEntry alone gives ENTER, both give
        // ENTER|EXIT, and neither gives 0.
        var transitionTypes = 0
        if (geofence.hasOnEntry()) transitionTypes = transitionTypes or Geofence.GEOFENCE_TRANSITION_ENTER
        if (geofence.hasOnExit()) transitionTypes = transitionTypes or Geofence.GEOFENCE_TRANSITION_EXIT
        geofenceBuilder.setTransitionTypes(transitionTypes)

        return GeofencingRequest
            .Builder()
            .addGeofence(geofenceBuilder.build())
            .build()
    }
}
