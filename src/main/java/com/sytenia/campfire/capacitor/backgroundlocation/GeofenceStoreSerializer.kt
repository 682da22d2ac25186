/*
 * Lets the geofence DataStore read and write the GeofenceStore proto. A read parses the stored
 * bytes, and any parse failure is logged and yields the empty default instance, so a corrupt file
 * reads as no geofences. A write serializes the whole message.
 */
package com.sytenia.campfire.capacitor.backgroundlocation

import android.util.Log
import androidx.datastore.core.Serializer
import com.sytenia.campfire.GeofenceStore
import java.io.InputStream
import java.io.OutputStream

object GeofenceStoreSerializer : Serializer<GeofenceStore> {
  override val defaultValue: GeofenceStore = GeofenceStore.getDefaultInstance()

  override suspend fun readFrom(input: InputStream): GeofenceStore {
    try {
      return GeofenceStore.parseFrom(input)
    } catch (readException: Exception) {
      Log.e("GeofenceStore", "Cannot read proto: $readException")
    }

    return GeofenceStore.getDefaultInstance()
  }

  override suspend fun writeTo(t: GeofenceStore, output: OutputStream) {
    t.writeTo(output)
  }
}
