/*
 * A test harness that boots MainActivity under Robolectric and plays the web layer's half of the
 * Capacitor bridge. RecordingWebView shadows WebView and logs every script the native side
 * evaluates into one shared static list. AppHarness posts JSON messages through the bridge's
 * androidBridge JavaScript interface, lets the loopers run, then drains that list. start() has to
 * come first in each test, because it resets the list and WorkManager before building the
 * activity.
 */
package com.sytenia.campfire

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.Bridge
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge hands the WebView, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static and synchronized because plugin threads and the main thread can both evaluate
         * scripts. The list is shared by every harness in the run, which is why start clears it.
         */
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}

/** MainActivity started as Android starts it, with the web layer's side of the bridge. */
class AppHarness(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    /**
     * Incremented before each send, so the first call uses callbackId "1". The counter is per
     * harness, so replies to separate calls carry distinct ids.
     */
    private var callbackId = 0

    /** Sends a plugin call as the web layer does; answers the scripts that came back. */
    fun call(pluginId: String, method: String, options: JSONObject = JSONObject()): List<String> {
        post(JSONObject().put("type", "message").put("callbackId", "${++callbackId}")
            .put("pluginId", pluginId).put("methodName", method).put("options", options).toString())
        return scripts()
    }

    fun post(message: String) {
        // The interface object is reached by reflection through its postMessage method, the same
        // entry point the web layer's script calls.
        val androidBridge = shadowOf(bridge.webView).getJavascriptInterface("androidBridge")
        androidBridge.javaClass.getMethod("postMessage", String::class.java).invoke(androidBridge, message)
    }

    /** Lets the plugin thread and the main looper run dry; answers the scripts evaluated since the last look. */
    fun scripts(): List<String> {
        // Runs three rounds because work finished on a background looper can post to the main
        // looper, which can post again. A single pass could leave replies still queued.
        repeat(3) {
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        synchronized(RecordingWebView.scripts) {
            // Takes a snapshot and clears the list under the list's own lock, so a script added at
            // the same moment is neither lost nor returned twice.
            return RecordingWebView.scripts.toList().also { RecordingWebView.scripts.clear() }
        }
    }

    companion object {
        fun start(): AppHarness {
            // Gives the shadow WebView a provider package to report before the activity creates
            // its WebView.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "131.0.6778.135"
            })
            RecordingWebView.scripts.clear()
            // Android creates the manifest's providers as the app starts: WorkManager initialises in one.
            WorkManagerImpl.setDelegate(null)
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            return AppHarness(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
