package com.sytenia.campfire.capacitor.backgroundlocation

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import com.sytenia.campfire.GeofenceStore

/**
 * Declared once at top level, because DataStore allows one instance per file per process.
 */
val Context.geofenceStore: DataStore<GeofenceStore> by dataStore(
  fileName = "campfire_geofences.pb",
  serializer = GeofenceStoreSerializer,
)
