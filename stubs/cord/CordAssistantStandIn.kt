/*
 * Stand-in for the Cord assistant, a language-model service that cannot be had here: a small
 * HTTP/JSON server on 127.0.0.1 that speaks the chat protocol of the app's CordAssistant
 * (`POST /v1/chat`). It reads the store only through the tools the app runs for it: to a new
 * question it answers with a `query_events` tool call; with the events back, it picks the event
 * type that the question names (every word of the type, such as "heart" and "rate" for heart.rate)
 * and replies with a text segment and a chart segment of that type's values, oldest first.
 * Tests start it in their own JVM (`CordAssistantStandIn().start()`, then `stop()`) and enter
 * [origin] as the assistant's address in Settings ▸ Cord.
 */
package stubs.cord

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class CordAssistantStandIn {
    private var server: HttpServer? = null

    /** The chart segments it has sent, as spec JSON. */
    val charts = mutableListOf<String>()

    /** `http://127.0.0.1:<port>` once started. */
    val origin: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): CordAssistantStandIn = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/chat") { ex ->
                val reply = runCatching { answer(Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject) }
                val bytes = (reply.getOrNull() ?: buildJsonObject { put("error", reply.exceptionOrNull()?.message) }).toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(if (reply.isSuccess) 200 else 400, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(request: JsonObject): JsonObject {
        val question = request["messages"]!!.jsonArray.map { it.jsonObject }
            .last { it["role"]?.jsonPrimitive?.content == "user" }["text"]!!.jsonPrimitive.content.lowercase()
        val results = request["tool_results"]?.jsonArray.orEmpty()
        if (results.isEmpty()) {
            return buildJsonObject {
                putJsonArray("tool_calls") { addJsonObject { put("name", "query_events"); putJsonObject("input") { put("limit", 500) } } }
            }
        }
        val events = results.last().jsonObject["output"]!!.jsonObject["events"]!!.jsonArray.map { it.jsonObject }
        val types = events.map { it["event_type"]!!.jsonPrimitive.content }.distinct()
        val type = types.filter { t -> t.split('.', '_').all { it in question } }.maxByOrNull { it.length }
        val values = events.filter { it["event_type"]!!.jsonPrimitive.content == type }
            .mapNotNull { it["channels"]?.jsonObject?.get("value")?.jsonPrimitive?.doubleOrNull }.reversed()
        return buildJsonObject {
            putJsonArray("segments") {
                addJsonObject {
                    put("type", "text")
                    put("text", if (values.isEmpty()) "I found no readings for that. You have: ${types.joinToString()}." else "You have ${values.size} $type readings; the latest is ${values.last()}.")
                }
                if (values.isNotEmpty()) addJsonObject {
                    put("type", "chart")
                    val spec = buildJsonObject { put("title", type); putJsonArray("values") { values.forEach { add(it) } } }
                    synchronized(charts) { charts += spec.toString() }
                    put("spec", spec)
                }
            }
        }
    }
}
