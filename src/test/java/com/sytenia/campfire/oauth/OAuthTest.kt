package com.sytenia.campfire.oauth

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sytenia.campfire.AppHarness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Answers every query with one row per entry in rows, with _id 0, 1, ... and a nullable token
 * column. Every write is a no-op.
 */
class Tokens : ContentProvider() {
    /**
     * Set by the test after the provider is created. A provider left with no rows returns an empty
     * cursor.
     */
    var rows = listOf<String?>()
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf("_id", "token")).apply { rows.forEachIndexed { i, t -> addRow(arrayOf(i, t)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class OAuthTest {
    /**
     * Keeps only bridge reply scripts and parses the object between "fromNative(" and the closing
     * parenthesis.
     */
    private fun results(out: List<String>) =
        out.filter { it.startsWith("window.Capacitor.fromNative(") }
            .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }

    /**
     * single() fails the test unless exactly one reply came back.
     */
    private fun one(out: List<String>) = results(out).single()

    /** Calls signIn and answers the screen it opened; returns the call's one result and the screen. */
    private fun signIn(app: AppHarness, provider: String, code: Int, data: Intent?): Pair<JSONObject, Intent> {
        // signIn must not answer at once. The call stays open until the started screen returns a
        // result.
        assertEquals(listOf<String>(), app.call("OAuth", "signIn", JSONObject().put("provider", provider)))
        val screen = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(screen, code, data)
        return one(app.scripts()) to screen
    }

    @Test
    fun googleAnswerResolvesWithServerAuthCodeAndCancelRejects() {
        val app = AppHarness.start()
        val (ok, screen) = signIn(app, "google", RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "code-1"))
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.action)
        // The sign-in intent has to carry the server client id the plugin is set up with.
        assertEquals("campfire-server-client-id.apps.example.com",
            screen.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID))
        assertEquals("code-1", ok.getJSONObject("data").getString("authCode"))
        // A cancelled Google sign-in rejects.
        assertFalse(signIn(app, "google", RESULT_CANCELED, null).first.getBoolean("success"))
    }

    @Test
    fun facebookTokenResolvesCancelResolvesEmptyErrorRejects() {
        val app = AppHarness.start()
        val (ok, screen) = signIn(app, "facebook", RESULT_OK,
            Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"))
        assertEquals(LoginManager.ACTION_LOGIN, screen.action)
        assertEquals("fb-token", ok.getJSONObject("data").getString("authCode"))
        val cancel = signIn(app, "facebook", RESULT_CANCELED, null).first
        // A cancelled Facebook sign-in resolves with success but no data, unlike Google's
        // rejection.
        assertEquals(true to false, cancel.getBoolean("success") to cancel.has("data"))
        val error = signIn(app, "facebook", RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ERROR, "denied")).first
        // An error extra on an OK result rejects, with that error text as the message.
        assertEquals(false to "denied", error.getBoolean("success") to error.getJSONObject("error").getString("message"))
    }

    @Test
    fun unknownProviderRejects() {
        val app = AppHarness.start()
        val out = one(app.call("OAuth", "signIn", JSONObject().put("provider", "myspace")))
        assertFalse(out.getBoolean("success"))
        // An unknown provider rejects at once and starts no activity.
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }

    @Test
    fun signOutLeavesBothProvidersAndResolvesOnce() {
        val app = AppHarness.start()
        signIn(app, "google", RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "c"))
        signIn(app, "facebook", RESULT_OK, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "t"))
        // After sign-in with both providers, signOut resolves once and clears both the Google
        // account and the Facebook access token.
        assertEquals(true, one(app.call("OAuth", "signOut")).getBoolean("success"))
        assertNull(GoogleSignIn.getLastSignedInAccount(app.activity))
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun loginTokenIsFirstProvidersLastNonBlankRow() {
        val app = AppHarness.start()
        // Reads data.token and maps JSON null to Kotlin null.
        fun token(vararg ids: String) = one(app.call("SharedLogin", "getLoginToken",
            JSONObject().put("providerIds", JSONArray(ids)))).getJSONObject("data")
            .let { if (it.isNull("token")) null else it.getString("token") }
        // Registers a provider at the authority "<id>.provider.logincontentprovider", owned by pkg
        // (which defaults to id), and loads its rows.
        fun install(id: String, vararg rows: String?, pkg: String = id) {
            val info = ProviderInfo().apply { authority = "$id.provider.logincontentprovider"; packageName = pkg; name = "$pkg.Tokens" }
            shadowOf(app.activity.packageManager).addOrUpdateProvider(info)
            Robolectric.buildContentProvider(Tokens::class.java).create(info).get().rows = rows.toList()
        }
        install("a.app", "old", " ")
        install("b.app")
        install("c.app", "old", "new")
        install("d.app", "other")
        // Registered under forged.app's authority but owned by other.app, so the package named in
        // the authority does not match the owner.
        install("forged.app", "forged", pkg = "other.app")
        // None of these gives a token. none.app is not installed, a.app's last row is blank, b.app
        // has no rows, and forged.app's owner differs, so the result is null.
        assertNull(token("none.app", "a.app", "b.app", "forged.app"))
        // Providers are tried in the given order. c.app's last row "new" is taken ahead of d.app,
        // and its earlier row "old" is ignored.
        assertEquals("new", token("none.app", "a.app", "b.app", "c.app", "d.app"))
    }
}
