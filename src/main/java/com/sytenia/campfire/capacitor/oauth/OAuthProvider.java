package com.sytenia.campfire.capacitor.oauth;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.PluginCall;

/**
 * Interface to be implemented by each OAuth provider used by Campfire.
 * The {@link com.sytenia.campfire.capacitor.oauth.OAuthPlugin} can use this to forward
 * OAuth sign-in and sign-out.
 */
public interface OAuthProvider {
    /**
     * The key OAuthPlugin registers this provider under. It must match the provider option sent
     * from JavaScript.
     */
    String getName();

    void signIn(OAuthPlugin plugin, PluginCall call);

    /**
     * Called on every registered provider. OAuthPlugin resolves the call itself afterwards.
     */
    void signOut(OAuthPlugin plugin, PluginCall call);

    /**
     * This is called when the plugin receives the `handleSignIn` activity result.
     * Implementations of this should handle the result, and call {@code call.resolve()} on success.
     *
     * @param plugin the capacitor OAuthPlugin used for this request.
     * @param call the PluginCall that was saved during handling of the original {@code signIn()} request.
     * @param result the Activity's result.
     * @throws Exception if the sign in failed.
     */
    void handleSignIn(OAuthPlugin plugin, PluginCall call, ActivityResult result) throws Exception;

}
