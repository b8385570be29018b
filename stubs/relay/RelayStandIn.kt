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
 *
 * Remote access to a share (what the storage engine's share responder and a grantee call):
 *   POST /v1/shares                    {grant_ulid, identity_key, label?}: registers the share, gives
 *                                      {rendezvous_id, rendezvous_url, long_lived_credential, spki_pin_b64url}
 *                                      (the pin is empty: the stand-in speaks plain HTTP, no certificate)
 *   POST /v1/rendezvous/{id}           a grantee's request ({token, ...}); answered with the status and
 *                                      body the share's responder gives (504 when it gives none in 10 s)
 *   POST /v1/tunnel/{id}/next          {long_lived_credential}: the responder's long poll, the next
 *                                      request {request_id, request} or 204 after a second
 *   POST /v1/tunnel/{id}/reply         {long_lived_credential, request_id, status, body}
 * The tunnel needs the share's credential (403 otherwise).
 */
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

    /** A share registered for remote access: the grantees' requests waiting for its responder, and their answers. */
    class Share(val grantUlid: String, val credential: String, val label: String?) {
        val waiting = LinkedBlockingQueue<Pair<String, JsonObject>>()
        val answers = ConcurrentHashMap<String, CompletableFuture<Reply>>()
    }

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    val emergencyRequests = mutableMapOf<String, EmergencyRequest>()
    val shares = ConcurrentHashMap<String, Share>()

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
        route("POST", "/v1/shares") { call ->
            val share = Share(call.string("grant_ulid") ?: return@route Reply(400), UUID.randomUUID().toString(), call.string("label"))
            val id = UUID.randomUUID().toString().also { shares[it] = share }
            Reply(200, buildJsonObject {
                put("rendezvous_id", id)
                put("rendezvous_url", "$origin/v1/rendezvous/$id")
                put("long_lived_credential", share.credential)
                put("spki_pin_b64url", "")
            })
        }
        route("POST", "/v1/rendezvous/([^/]+)") { call ->
            val share = shares[call.path[0]] ?: return@route Reply(404)
            val id = UUID.randomUUID().toString()
            val answer = CompletableFuture<Reply>().also { share.answers[id] = it }
            share.waiting.put(id to call.body)
            runCatching { answer.get(10, TimeUnit.SECONDS) }.getOrElse { share.answers.remove(id); Reply(504) }
        }
        route("POST", "/v1/tunnel/([^/]+)/next") { call ->
            val share = tunnel(call) ?: return@route Reply(403)
            val (id, request) = share.waiting.poll(1, TimeUnit.SECONDS) ?: return@route Reply(204)
            Reply(200, buildJsonObject { put("request_id", id); put("request", request) })
        }
        route("POST", "/v1/tunnel/([^/]+)/reply") { call ->
            val share = tunnel(call) ?: return@route Reply(403)
            val answer = share.answers.remove(call.string("request_id")) ?: return@route Reply(404)
            answer.complete(Reply(call.body.getValue("status").jsonPrimitive.int, call.body["body"] as? JsonObject))
            Reply(200)
        }
    }

    /** The share whose tunnel the call names, when the call carries its credential. */
    private fun tunnel(call: Call): Share? = shares[call.path[0]]?.takeIf { it.credential == call.string("long_lived_credential") }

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
        executor = Executors.newCachedThreadPool() // long polls wait while other calls go on
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { serve(it) }
            setExecutor(this@RelayStandIn.executor)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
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
