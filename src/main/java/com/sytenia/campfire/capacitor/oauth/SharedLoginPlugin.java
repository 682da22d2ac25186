/*
 * Lets the web layer pick up a login token held by another installed app. getLoginToken walks the
 * caller's provider ids in order. For each id, queryForToken resolves that app's login content
 * provider, checks that the provider belongs to the package with that id, and reads the token
 * column. The first non-empty token wins and resolves the call; when none is found, the call is
 * resolved with a null token.
 */
package com.sytenia.campfire.capacitor.oauth;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.util.Strings;

import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "SharedLogin")
public class SharedLoginPlugin extends Plugin {
    private static final String TAG = SharedLoginPlugin.class.getCanonicalName();

    /**
     * Appended to a package id to form the authority, e.g. org.sample gives
     * org.sample.provider.logincontentprovider.
     */
    private static final String AUTHORITIES = ".provider.logincontentprovider";
    private static final String ID_COLUMN = "_id";
    private static final String TOKEN_COLUMN = "token";

    @Override
    public void load() {
        Log.i(TAG, "Initialized SharedLoginPlugin");
    }

    @PluginMethod
    public void getLoginToken(PluginCall call) throws JSONException {
        JSArray array = call.getArray("providerIds");
        List<String> allowedLoginProviderIds = array.toList();
        // Ids are tried in the caller's order, so earlier ids take priority and later providers
        // are not queried once a token is found.
        for (String id : allowedLoginProviderIds) {
            String token = queryForToken(id);
            if (token != null && token != "") {
                resolveToken(call, token);
                return;
            }
        }
        // No token found.
        resolveToken(call, null);
    }

    // Queries the login content provider of the given app and returns the token
    // from its last row, or null if no token is found or another app holds the authority.
    private String queryForToken(String providerId) {
        String providerAuthority = providerId + AUTHORITIES;
        ProviderInfo providerInfo = getActivity().getPackageManager().resolveContentProvider(providerAuthority, 0);
        // The package check keeps a different app that registered the same authority from
        // supplying a token.
        if (providerInfo == null || !providerId.equals(providerInfo.packageName)) {
            return null;
        }
        Uri uri = Uri.parse(String.format("content://%s/tokens", providerAuthority));

        String[] projection = {ID_COLUMN, TOKEN_COLUMN};
        try {
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, new String[]{}, null);
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            // Find the token value.
            int tokenIndex = cursor.getColumnIndex(TOKEN_COLUMN);
            String token = "";
            // Each row overwrites token, so only the last row's value survives.
            while (cursor.moveToNext()) {
                token = cursor.getString(tokenIndex);
            }

            cursor.close();

            // A blank last row yields null even when earlier rows held a token.
            if (Strings.isEmptyOrWhitespace(token)) {
                return null;
            }

            return token;
        } catch (Exception e) {
            // Any failure is logged and treated as no token, so the caller's loop moves on to the
            // next id.
            Log.e(TAG, "Exception when querying for shared login token: ", e);
            return null;
        }
    }

    private void resolveToken(PluginCall call, String token) {
        JSObject response = new JSObject();
        // A null token still produces a resolved call, not a rejection.
        response.put("token", token);
        call.resolve(response);
    }
}
