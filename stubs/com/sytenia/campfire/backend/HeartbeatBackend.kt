// Stand-in for the app's backend (its GraphQL endpoint), as far as the background-location
// heartbeat uses it: an HTTP server on 127.0.0.1 (random port) answering POST /graphql of
// Utils.commitLocationHeartbeatMutation. It needs "Authorization: Bearer <token>" with its token
// (else 401), keeps the location it was sent (variables.input.location) and answers
//   {"data":{"locationHeartbeat":{"success":true,"me":{"location":<that location>}}}}
// or location "" once the user's sharing is turned off (turnOffSharing). Point the app at it by
// passing url as backendUrl to the plugin's configure.
package com.sytenia.campfire.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class HeartbeatBackend(private val token: String) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val received = LinkedBlockingQueue<String>()

  @Volatile
  var sharing = true
    private set

  val url: String
    get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/graphql") { exchange ->
      try {
        handle(exchange)
      } finally {
        exchange.close()
      }
    }
    server.start()
  }

  fun turnOffSharing() {
    sharing = false
  }

  /** Waits for the next heartbeat and answers its location, or null if none came in time. */
  fun awaitHeartbeat(timeoutMillis: Long = 5000): String? = received.poll(timeoutMillis, TimeUnit.MILLISECONDS)

  private fun handle(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST") return reply(exchange, 405, error("method not allowed"))
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
      return reply(exchange, 401, error("unauthorized"))
    }
    val sent = try {
      val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
      require(body.getString("query").contains("locationHeartbeat")) { "unknown operation" }
      body.getJSONObject("variables").getJSONObject("input").getString("location")
    } catch (e: Exception) {
      return reply(exchange, 400, error("bad request: ${e.message}"))
    }
    received.add(sent)
    val me = JSONObject().put("location", if (sharing) sent else "")
    val heartbeat = JSONObject().put("success", true).put("me", me)
    reply(exchange, 200, JSONObject().put("data", JSONObject().put("locationHeartbeat", heartbeat)).toString())
  }

  private fun error(message: String) =
    JSONObject().put("errors", org.json.JSONArray().put(JSONObject().put("message", message))).toString()

  private fun reply(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)
}
