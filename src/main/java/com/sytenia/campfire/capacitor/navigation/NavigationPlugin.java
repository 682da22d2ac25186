/*
 * Lets the web layer list which supported navigation apps are installed and hand a destination to
 * one of them. The constructor fills a map of two supported apps keyed by id. getInstalledApps
 * intersects that map with the packages that answer a bare geo: view intent. navigate builds an
 * app-specific URL and launches it pinned to that app's package. Both paths read the same map, so
 * an app needs an entry there to be listed and a case in navigate to be launched.
 */
package com.sytenia.campfire.capacitor.navigation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(name = "Navigation")
public class NavigationPlugin extends Plugin {
    private static final String TAG = NavigationPlugin.class.getCanonicalName();
    private static final String WAZE = "waze";
    private static final String GOOGLE_MAPS = "google-maps";
    private static final String GEO_URI = "geo:";

    /**
     * Keyed by the same id the web layer later passes back to navigate, e.g. "waze" maps to the
     * package com.waze.
     */
    private final Map<String, NavigationApp> supportedNavigationApps;

    public class NavigationApp {
        public final String id;
        public final String name;
        public final String packageName;

        NavigationApp(String id, String name, String packageName) {
            this.id = id;
            this.name = name;
            this.packageName = packageName;
        }
    }

    public NavigationPlugin() {
        supportedNavigationApps = new HashMap<>();
        supportedNavigationApps.put(
                GOOGLE_MAPS,
                new NavigationApp(GOOGLE_MAPS, "Google Maps", "com.google.android.apps.maps"));
        supportedNavigationApps.put(
                WAZE,
                new NavigationApp(WAZE, "Waze", "com.waze"));
    }

    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        List<NavigationApp> installedApps = findInstalledApps();

        // Only id and name reach the web layer; the package name stays native. When neither app is
        // installed, the result is an empty apps array.
        List<JSObject> installedAppObjects = new ArrayList<>();
        for (NavigationApp app : installedApps) {
            JSObject obj = new JSObject();
            obj.put("id", app.id);
            obj.put("name", app.name);
            installedAppObjects.add(obj);
        }

        JSObject result = new JSObject();
        result.put("apps", new JSArray(installedAppObjects));

        call.resolve(result);
    }

    @PluginMethod
    public void navigate(PluginCall call) {
        String app = call.getString("app");
        float latitude = call.getFloat("latitude");
        float longitude = call.getFloat("longitude");

        switch (app) {
            case GOOGLE_MAPS:
                openGoogleMaps(latitude, longitude);
                break;
            case WAZE:
                openWaze(latitude, longitude);
                break;
            // An id matching neither constant is rejected before anything is launched, and the
            // early return keeps resolve from also running.
            default:
                call.reject("unknown app id: " + app);
                return;
        }

        call.resolve();
    }

    private List<NavigationApp> findInstalledApps() {
        List<NavigationApp> installedApps = new ArrayList<>();

        // A geo: URI with no coordinates is enough for the query, since it matches any activity
        // registered for the geo scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GEO_URI));
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> canHandleGeoIntent = packageManager.queryIntentActivities(intent, 0);

        // A set, because one package can contribute several matching activities; membership is
        // then checked once per supported app.
        Set<String> installedAppPackageNames = new HashSet<>();
        for (ResolveInfo ri : canHandleGeoIntent) {
            installedAppPackageNames.add(ri.activityInfo.packageName);
        }

        // The order follows HashMap iteration, so the order of the returned list is not fixed.
        for (NavigationApp app : supportedNavigationApps.values()) {
            if(installedAppPackageNames.contains(app.packageName)) {
                installedApps.add(app);
            }
        }

        return installedApps;
    }

    private void openGoogleMaps(float latitude, float longitude) {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 52.5
        // becomes 52.500000.
        Uri gmmUri = Uri.parse(String.format(Locale.US,"http://maps.google.com/maps?daddr=%f,%f", latitude, longitude));
        Intent gmmIntent = new Intent(Intent.ACTION_VIEW, gmmUri);
        // Pinning the package sends the http URL straight to that app instead of to a browser or
        // chooser.
        gmmIntent.setPackage(supportedNavigationApps.get(GOOGLE_MAPS).packageName);
        getActivity().startActivity(gmmIntent);
    }

    private void openWaze(float latitude, float longitude) {
        // Formatted the same way as the Google Maps URL, with ll carrying latitude then longitude.
        Uri wazeUri = Uri.parse(String.format(Locale.US,"https://waze.com/ul?ll=%f,%f&navigate=yes", latitude, longitude));
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, wazeUri);
        wazeIntent.setPackage(supportedNavigationApps.get(WAZE).packageName);
        getActivity().startActivity(wazeIntent);
    }
}
