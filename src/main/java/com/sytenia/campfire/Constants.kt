package com.sytenia.campfire

// Constants shared across the app.
object Constants {
    // SharedPreferences name for background location data.
    const val SHARED_PREFERENCES_BG_LOCATION = "backgroundlocation"

    // Intent action for dismissing the notification.
    const val NOTIFICATION_DISMISS_ACTION = "com.sytenia.campfire.NOTIFICATION_DISMISS"

    // Intent action for tap events on the notification.
    const val NOTIFICATION_TAP_ACTION = "com.sytenia.campfire.NOTIFICATION_TAP"

    // Intent action for geofence transitions.
    const val GEOFENCE_TRANSITION_ACTION = "com.sytenia.campfire.GEOFENCE_TRANSITION"

}
