// Stand-in for the update server: HTTPS on this machine's loopback that serves the release
// manifest under UpdatePolicy.ROOT, built from the APK files it is given (read as the package
// manager sees them), and those APKs under releases/. Its self-signed certificate is made trusted
// for HttpsURLConnection in this test JVM only.
package ru.braririo.screen.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import ru.braririo.screen.UpdatePolicy

/**
 * Binds to a free loopback port and builds the manifest once, at construction, so later file
 * changes or edits don't reach it. `edit` may change each role's entry before that. While `hang`
 * is set, each manifest request blocks its pool thread until `hang` clears or `close` runs. The
 * default HttpsURLConnection socket factory is replaced JVM-wide and trusts only the newest
 * server's certificate.
 */
class UpdateServer(apks: Map<String, File>, edit: (String, JSONObject) -> Unit = { _, _ -> }) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin = "https://127.0.0.1:${server.address.port}"

    /** While set, manifest requests get no answer, as from a server that hangs; held counts them. */
    @Volatile var hang = false
    @Volatile var held = 0

    init {
        val key = UpdateApkBuild.keyPair()
        val certificate = UpdateApkBuild.certificate(key, "CN=127.0.0.1", "127.0.0.1")
        val keys = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("server", key.private, PASSWORD, arrayOf(certificate)) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        })
        val trusted = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", certificate) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trusted) }.trustManagers, null)
        }.socketFactory)
        val releases = JSONObject()
        apks.forEach { (role, file) ->
            val info = RuntimeEnvironment.getApplication().packageManager.getPackageArchiveInfo(file.path, 0)!!
            val path = "${UpdatePolicy.ROOT}releases/${file.name}"
            releases.put(role, JSONObject().put("packageName", info.packageName).put("versionCode", info.longVersionCode)
                .put("versionName", info.versionName).put("minSdk", info.applicationInfo!!.minSdkVersion)
                .put("size", file.length()).put("sha256", UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(file.readBytes())))
                .put("url", origin + path).put("notes", "Сборка ${info.longVersionCode}").also { edit(role, it) })
            server.createContext(path) { reply(it, file.readBytes()) }
        }
        val manifest = JSONObject().put("schema", 1).put("releases", releases).toString().toByteArray()
        server.createContext("${UpdatePolicy.ROOT}manifest.json") { exchange ->
            if (hang) held++
            while (hang) Thread.sleep(20)
            reply(exchange, manifest)
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        hang = false
        server.stop(0)
    }

    private companion object {
        val PASSWORD = "stand-in".toCharArray()
    }
}
