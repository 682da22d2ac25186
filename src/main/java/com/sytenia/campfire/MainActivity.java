/*
 * Entry activity that registers the app's eight Capacitor plugins for sign-in, shared login, push
 * notifications, share receiving, navigation, background location, NFC and region, then starts the
 * Capacitor bridge.
 */
package com.sytenia.campfire;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.sytenia.campfire.capacitor.backgroundlocation.CampfireBackgroundLocationPlugin;
import com.sytenia.campfire.capacitor.navigation.NavigationPlugin;
import com.sytenia.campfire.capacitor.nfc.NfcPlugin;
import com.sytenia.campfire.capacitor.oauth.OAuthPlugin;
import com.sytenia.campfire.capacitor.oauth.SharedLoginPlugin;
import com.sytenia.campfire.capacitor.pushnotification.CampfirePushNotificationsPlugin;
import com.sytenia.campfire.capacitor.region.RegionPlugin;
import com.sytenia.campfire.capacitor.sharereceiver.ShareReceiverPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OAuthPlugin.class);
        registerPlugin(SharedLoginPlugin.class);
        registerPlugin(CampfirePushNotificationsPlugin.class);
        registerPlugin(ShareReceiverPlugin.class);
        registerPlugin(NavigationPlugin.class);
        registerPlugin(CampfireBackgroundLocationPlugin.class);
        registerPlugin(NfcPlugin.class);
        registerPlugin(RegionPlugin.class);

        // Registration has to come before super.onCreate, because the Capacitor bridge is created
        // there and plugins registered afterwards would not be loaded into it.
        super.onCreate(savedInstanceState);
    }
}
