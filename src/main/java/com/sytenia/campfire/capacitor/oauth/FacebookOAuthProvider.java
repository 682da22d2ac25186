/*
 * Facebook sign-in for the OAuth plugin. signIn keeps the call open, registers a fresh callback
 * manager with the shared login manager, and starts a login that asks for the email permission.
 * The outcome arrives through that callback rather than through handleSignIn. Success resolves
 * with the access token, cancel resolves with no data, and error fails the call; each path then
 * releases the saved call.
 */
package com.sytenia.campfire.capacitor.oauth;

import androidx.activity.result.ActivityResult;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Arrays;

public class FacebookOAuthProvider implements OAuthProvider {
    @Override
    public String getName() {
        return "facebook";
    }

    @Override
    public void signIn(OAuthPlugin plugin, PluginCall call) {
        // Saved so the call stays open until one of the Facebook callbacks settles and releases it.
        plugin.getBridge().saveCall(call);

        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                JSObject response = new JSObject();
                // The access token string goes under authCode, the same key the Google provider
                // fills with a server auth code.
                response.put("authCode", loginResult.getAccessToken().getToken());
                call.resolve(response);
                call.release(plugin.getBridge());
            }

            @Override
            public void onCancel() {
                // Cancelling resolves with an empty result instead of rejecting, so the web layer
                // sees no authCode.
                call.resolve();
                call.release(plugin.getBridge());
            }

            @Override
            public void onError(FacebookException e) {
                call.errorCallback(e.getMessage());
                call.release(plugin.getBridge());
            }
        });

        LoginManager.getInstance().logInWithReadPermissions(plugin.getBridge().getActivity(), callbackManager, Arrays.asList("email"));
    }

    @Override
    public void signOut(OAuthPlugin plugin, PluginCall call) {
        // Does not resolve the call; OAuthPlugin resolves it once every provider has signed out.
        LoginManager.getInstance().logOut();
    }

    @Override
    public void handleSignIn(OAuthPlugin plugin, PluginCall call, ActivityResult result) throws Exception {
        // No result handling is required, as Facebook handles it with its own callback manager.
    }
}
