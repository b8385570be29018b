package com.velnomex.connect.ui.screens.cord

import android.content.Context
import com.velnomex.connect.data.StorageRepository
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client of the Cord assistant, a language-model service at the address kept in Settings ▸ Cord.
 *
 * `POST <address>/v1/chat` takes `{messages: [{role, text}], tools: [...], tool_results: [{name, input,
 * output}]}`, with the tools of [StorageRepository.listToolsJson]. The assistant answers either
 * `{tool_calls: [{name, input}]}`, which are run against the store through
 * [StorageRepository.executeToolJson] and sent back as `tool_results`, or its reply as
 * `{segments: [{type: "text", text} | {type: "chart", spec}]}`.
 */
internal object CordAssistant {
    private const val MAX_TOOL_ROUNDS = 4

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("cord", Context.MODE_PRIVATE)

    fun address(ctx: Context): String = prefs(ctx).getString("assistant_url", "").orEmpty()

    fun setAddress(ctx: Context, url: String) = prefs(ctx).edit().putString("assistant_url", url.trim()).apply()

    /** The assistant's reply to [messages] (role to text, oldest first), after the tool rounds it asks for. */
    fun reply(address: String, messages: List<Pair<String, String>>): Result<List<MsgSegment>> = runCatching {
        val tools = JSONObject(StorageRepository.listToolsJson().getOrThrow()).getJSONArray("tools")
        val conversation = JSONArray(messages.map { (role, text) -> JSONObject().put("role", role).put("text", text) })
        val results = JSONArray()
        repeat(MAX_TOOL_ROUNDS) {
            val answer = post("${address.trimEnd('/')}/v1/chat", JSONObject().put("messages", conversation).put("tools", tools).put("tool_results", results))
            val calls = answer.optJSONArray("tool_calls") ?: return@runCatching segments(answer.getJSONArray("segments"))
            for (i in 0 until calls.length()) {
                val call = calls.getJSONObject(i)
                val input = call.optJSONObject("input") ?: JSONObject()
                // A tool that fails gives the assistant its error to answer from.
                val output = StorageRepository.executeToolJson(call.getString("name"), input.toString())
                    .getOrElse { JSONObject().put("error", it.message ?: "failed").toString() }
                results.put(JSONObject().put("name", call.getString("name")).put("input", input).put("output", JSONObject(output)))
            }
        }
        throw IllegalStateException("The assistant asked for tools $MAX_TOOL_ROUNDS times without answering")
    }

    private fun segments(a: JSONArray): List<MsgSegment> = (0 until a.length()).map { a.getJSONObject(it) }.map { s ->
        if (s.optString("type") == "chart") MsgSegment.Chart(s.getJSONObject("spec").toString(), complete = true) else MsgSegment.Text(s.optString("text"))
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode !in 200..299) throw IllegalStateException("The assistant answered HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }
}
