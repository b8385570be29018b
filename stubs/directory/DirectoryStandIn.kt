/*
 * Stand-in for the web directories the app fetches, https://driver-directory.example/plugins.json
 * (DevicePairingScreen) and https://plugins.example/plugins.json (PluginsScreen): an HTTPS server on
 * 127.0.0.1:443 that serves each host's list of entries as the JSON array the screens read. The URLs
 * in the app stay as they are: the tests' JVM maps both names to 127.0.0.1 through the hosts file
 * beside this file (surefire's -Djdk.net.hosts.file), and [start] makes the server's certificate
 * (made once with the JDK's keytool, for both names) the one HttpsURLConnection trusts in this JVM.
 * Tests start it themselves (`DirectoryStandIn().start()`, then `stop()`).
 */
package stubs.directory

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.addJsonObject

class DirectoryStandIn {
    /** One listed driver or plugin. */
    data class Entry(val id: String, val name: String, val description: String, val verified: Boolean, val installUrl: String)

    /** What each host lists, by host name; a host without entries answers 404. */
    val listings: MutableMap<String, List<Entry>> = mutableMapOf()

    private var server: HttpsServer? = null
    private var trustedBefore: SSLSocketFactory? = null

    fun start(): DirectoryStandIn {
        val keys = keyStore()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry(ALIAS, keys.getCertificate(ALIAS)) }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASS) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers,
                null,
            )
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/plugins.json") { ex ->
                val list = listings[ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')]
                val body = list?.let { json(it).toByteArray() } ?: "not found".toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(if (list == null) 404 else 200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        return this
    }

    fun stop() {
        server?.stop(0)
        trustedBefore?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
    }

    private fun json(entries: List<Entry>): String = buildJsonArray {
        for (e in entries) addJsonObject {
            put("id", e.id); put("name", e.name); put("description", e.description)
            put("verified", e.verified); put("installUrl", e.installUrl)
        }
    }.toString()

    /** The server's key and certificate for both names, made with keytool on first use. */
    private fun keyStore(): KeyStore {
        val file = File("target/directory-standin.p12")
        if (!file.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=driver-directory.example", "-ext", "SAN=dns:driver-directory.example,dns:plugins.example",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(PASS), "-keypass", String(PASS),
            ).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
        }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
    }

    companion object {
        private const val ALIAS = "directory"
        private val PASS = "standin".toCharArray()
    }
}
