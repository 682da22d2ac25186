/*
 * Read-only accessors for a list of geofences, giving the whole list, one geofence by position,
 * and their count.
 */
package com.sytenia.campfire;

import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

public interface GeofenceStoreOrBuilder extends
        MessageLiteOrBuilder {

    List<GeofenceStore.Geofence>
    getGeofencesList();

    GeofenceStore.Geofence getGeofences(int index);

    int getGeofencesCount();
}
