// Stand-in for the Facebook SDK's LoginManager.
// logInWithReadPermissions opens the login screen (action ACTION_LOGIN, the permissions in
// EXTRA_PERMISSIONS) for a result on the given activity. On a ComponentActivity (the app's
// BridgeActivity) it is started through the activity's ActivityResultRegistry, so the answer
// comes back through the activity's onActivityResult without the app forwarding it; the
// registry hands it to the CallbackManager. On other activities it uses startActivityForResult
// with REQUEST_CODE and the activity must pass onActivityResult to the CallbackManager.
// The screen answers: RESULT_OK with the token in EXTRA_ACCESS_TOKEN -> onSuccess (and the token
// becomes AccessToken's current one); an error message in EXTRA_ERROR -> onError;
// RESULT_CANCELED -> onCancel. logOut clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stub.PERMISSIONS";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.stub.ACCESS_TOKEN";
    public static final String EXTRA_ERROR = "com.facebook.stub.ERROR";
    public static final int REQUEST_CODE = 0x1F0C;
    private static final String REGISTRY_KEY = "com.facebook.login.LoginManager";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> deliver(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, CallbackManager callbackManager, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        if (activity instanceof ComponentActivity) {
            // Registering again under the same key replaces the previous login's callback.
            ((ComponentActivity) activity).getActivityResultRegistry()
                    .register(REGISTRY_KEY, new ActivityResultContracts.StartActivityForResult(),
                            result -> callbackManager.onActivityResult(REQUEST_CODE, result.getResultCode(), result.getData()))
                    .launch(intent);
        } else {
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Only the access token is cleared here; the SDK's logOut also clears the current Profile and
     * authentication token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty()) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Login screen answered without an access token"));
        }
    }
}
