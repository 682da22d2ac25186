// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: there are no FCM servers here, so the
// registration token is this installation's own: a random id made on first request and kept in
// the app's SharedPreferences, answered through a real play-services Task.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    // A new object per call keeps no state tied to an old application; the state lives in the
    // current application's preferences.
    @NonNull
    public static FirebaseMessaging getInstance() {
        // Needs no FirebaseApp, whereas the library's getInstance throws IllegalStateException
        // when the default FirebaseApp is not initialized in the process.
        return new FirebaseMessaging(currentApplication());
    }

    // The token is made on request here, so there is no automatic start to turn on.
    public void setAutoInitEnabled(boolean enabled) {
    }

    @NonNull
    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = prefs();
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            // The task is already complete on return, whereas the library's task completes later,
            // once the FCM servers answer.
            return Tasks.forResult(token);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // The real library is started with the application's context by its own content provider;
    // the stand-in asks the framework for the running application instead.
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Application) {
                return (Application) app;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        throw new IllegalStateException("FirebaseMessaging needs a running application");
    }
}
