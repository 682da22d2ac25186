// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service whose
// onNewToken and onMessageReceived a subclass overrides; here nothing calls them but the app's
// own code or a test delivering a push.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {

    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gets no binder here, unlike the library's service, which returns one from
        // onBind.
        return null;
    }
}
