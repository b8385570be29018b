/*
 * Stand-in for the relay: a small HTTP/JSON server on 127.0.0.1 that keeps its state in memory,
 * in place of the real relay, which cannot be had here. Tests start it in their own JVM
 * (`RelayStandIn().start()`, then `stop()`); the app reaches it through the relay origin it keeps
 * ([origin], `http://127.0.0.1:<port>`), so no URL in the app changes.
 *
 * Emergency decisions (what EmergencyRelayClient calls):
 *   GET  /v1/emergency/request/{id}/detail   the request's detail record, 404 when unknown
 *   POST /v1/emergency/approve               {request_id, long_lived_credential}
 *   POST /v1/emergency/reject                {request_id, long_lived_credential, reason?}
 * A decision needs the credential of the share the request was made for (403 otherwise) and a
 * request that is still waiting and not expired (409 otherwise). A responder's request enters
 * through [openEmergencyRequest]. More endpoints join through [route].
 */
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class RelayStandIn {

    /** A request's path captures and JSON body (empty object when there is none). */
    class Call(val path: List<String>, val body: JsonObject) {
        fun string(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }

    /** An HTTP status and an optional JSON body. */
    data class Reply(val code: Int, val body: JsonObject? = null)

    private class Route(val method: String, val path: Regex, val handle: (Call) -> Reply)

    /** An emergency break-glass request waiting at the relay for the patient's decision. */
    data class EmergencyRequest(
        val requestId: String,
        val credential: String,
        val responderLabel: String?,
        val facility: String?,
        val patientLabel: String?,
        val createdAtMs: Long,
        val expiresAtMs: Long,
        var state: String = "waiting",
        var reason: String? = null,
    )

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    val emergencyRequests = mutableMapOf<String, EmergencyRequest>()

    /** Registers a handler for [method] on paths matching [path] (a regex; its groups go to [Call.path]). */
    fun route(method: String, path: String, handle: (Call) -> Reply) {
        routes += Route(method, Regex(path), handle)
    }

    init {
        route("GET", "/v1/emergency/request/([^/]+)/detail") { call ->
            val r = synchronized(this) { emergencyRequests[call.path[0]] } ?: return@route Reply(404)
            Reply(200, buildJsonObject {
                put("request_id", r.requestId)
                put("state", r.state)
                r.responderLabel?.let { put("responder_label", it) }
                r.facility?.let { put("facility", it) }
                r.patientLabel?.let { put("patient_label", it) }
                put("created_at_ms", r.createdAtMs)
                put("expires_at_ms", r.expiresAtMs)
            })
        }
        route("POST", "/v1/emergency/approve") { decide(it, "approved") }
        route("POST", "/v1/emergency/reject") { decide(it, "rejected") }
    }

    private fun decide(call: Call, outcome: String): Reply = synchronized(this) {
        val r = emergencyRequests[call.string("request_id")] ?: return Reply(404)
        if (r.credential != call.string("long_lived_credential")) return Reply(403)
        if (r.state != "waiting" || System.currentTimeMillis() > r.expiresAtMs) return Reply(409)
        r.state = outcome
        r.reason = call.string("reason")
        Reply(200, buildJsonObject { put("request_id", r.requestId); put("state", r.state) })
    }

    /** A responder asks, through the relay, for emergency access to the share holding [credential]. */
    fun openEmergencyRequest(
        credential: String,
        responderLabel: String?,
        facility: String?,
        patientLabel: String? = null,
        ttlMs: Long = 120_000,
    ): EmergencyRequest = synchronized(this) {
        val now = System.currentTimeMillis()
        EmergencyRequest(UUID.randomUUID().toString(), credential, responderLabel, facility, patientLabel, now, now + ttlMs)
            .also { emergencyRequests[it.requestId] = it }
    }

    /** `http://127.0.0.1:<port>` once started. */
    val origin: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): RelayStandIn = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { serve(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(ex: HttpExchange) {
        val reply = runCatching {
            val path = ex.requestURI.path
            val matches = routes.filter { it.path.matches(path) }
            val route = matches.firstOrNull { it.method == ex.requestMethod }
                ?: return@runCatching Reply(if (matches.isEmpty()) 404 else 405)
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            route.handle(Call(route.path.matchEntire(path)!!.groupValues.drop(1), body))
        }.getOrElse { Reply(400, buildJsonObject { put("error", it.message ?: "bad request") }) }
        val bytes = reply.body?.toString()?.toByteArray(Charsets.UTF_8)
        if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { b -> ex.responseBody.use { it.write(b) } }
        ex.close()
    }
}
