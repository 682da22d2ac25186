/*
 * Routes the web layer's OAuth requests to a provider chosen by the call's provider string. load
 * builds one Google provider and one Facebook provider and keys each by its own name. signIn and
 * the activity callback both look the provider up from the call, so the saved call must still
 * carry its provider field when the result returns. signOut signs out of every provider and
 * resolves once.
 */
package com.sytenia.campfire.capacitor.oauth;

import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;

@CapacitorPlugin(name = "OAuth")
public class OAuthPlugin extends Plugin {
    private static final String TAG = OAuthPlugin.class.getCanonicalName();

    private HashMap<String, OAuthProvider> providers = new HashMap<>();

    @Override
    public void load() {
        Log.i(TAG, "Initializing OAuthPlugin");
        // Read from this plugin's Capacitor config and passed to Google as the server client id.
        String serverClientID = getConfig().getString("serverClientId");

        OAuthProvider googleOAuthProvider = new GoogleOAuthProvider(serverClientID, getContext());
        OAuthProvider facebookOAuthProvider = new FacebookOAuthProvider();
        providers.put(googleOAuthProvider.getName(), googleOAuthProvider);
        providers.put(facebookOAuthProvider.getName(), facebookOAuthProvider);
        Log.i(TAG, "Initialized OAuthPlugin");
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        String provider = call.getString("provider");

        if (providers.containsKey(provider)) {
            providers.get(provider).signIn(this, call);
        } else {
            call.reject("Unrecognized OAuth provider: " + provider);
        }
    }

    // Starts the sign-in activity; its result is delivered to handleSignIn.
    protected void startActivityForSignInResult(PluginCall call, Intent intent) {
        // The name must match the @ActivityCallback method below, which Capacitor invokes with the
        // activity result.
        super.startActivityForResult(call, intent, "handleSignIn");
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        for (OAuthProvider provider : providers.values()) {
            provider.signOut(this, call);
        }
        // Resolved once after the loop, because the providers do not resolve it themselves.
        call.resolve();
    }

    @ActivityCallback
    public void handleSignIn(PluginCall call, ActivityResult result) {
        String provider = call.getString("provider");

        if (providers.containsKey(provider)) {
            try {
                providers.get(provider).handleSignIn(this, call, result);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        } else {
            call.reject("Unrecognized OAuth provider: " + provider);
        }
    }
}
