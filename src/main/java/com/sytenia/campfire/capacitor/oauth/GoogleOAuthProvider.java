/*
 * Google sign-in for the OAuth plugin. The constructor builds one client that requests the email
 * and a server auth code for the given server client id. signIn saves the call and launches the
 * client's sign-in intent through the plugin. The plugin's activity callback later routes the
 * result to handleSignIn, which resolves the call with that server auth code.
 */
package com.sytenia.campfire.capacitor.oauth;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

public class GoogleOAuthProvider implements OAuthProvider {
    private GoogleSignInClient googleSignInClient;

    public GoogleOAuthProvider(String serverClientId, Context context) {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(serverClientId)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(context, signInOptions);
    }

    @Override
    public String getName() {
        return "google";
    }

    @Override
    public void signIn(OAuthPlugin plugin, PluginCall call) {
        plugin.getBridge().saveCall(call);
        plugin.startActivityForSignInResult(call, googleSignInClient.getSignInIntent());
    }

    @Override
    public void signOut(OAuthPlugin plugin, PluginCall call) {
        // Sign-out is started but not awaited, because the returned task is ignored.
        googleSignInClient.signOut();
    }

    @Override
    public void handleSignIn(OAuthPlugin plugin, PluginCall call, ActivityResult result) throws ApiException {
        Intent data = result.getData();

        // getResult throws ApiException when sign-in failed or was cancelled, and OAuthPlugin
        // turns that exception into a rejection.
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

        JSObject response = new JSObject();
        // A server auth code, not an access token, for a backend to exchange.
        response.put("authCode", account.getServerAuthCode());
        call.resolve(response);
    }
}
