/*
 * Posts a GraphQL mutation as a JSON request with a bearer token through one shared OkHttp client
 * and returns the response body text. The mutation string is sent as is, so callers must pass an
 * already serialized JSON body. The call blocks the calling thread until the reply arrives.
 */
package com.sytenia.campfire.graphql

import android.util.Log
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private val JSON = "application/json; charset=utf-8".toMediaType()

class Client {
    companion object {
        private val client = OkHttpClient()
        fun getClient(): OkHttpClient { return client }

        fun commit(url: URL, token: String, mutation: String): String {
            val body = mutation.toRequestBody(JSON)
            val request = Request.Builder()
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build()
            return try {
                // Non-success status codes are not checked; their body text is returned like any
                // other.
                val response: Response = getClient().newCall(request).execute()
                val respString = response.body?.string() ?: ""
                response.body?.close()
                respString
            } catch (e: Exception) {
                Log.e("GQLClient", e.toString())
                ""
            }
        }
    }
}
