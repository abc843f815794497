/*
 * Sets up a pinned TLS 1.2 link without certificate authorities. The listening side keeps one EC
 * key with a self-signed certificate in the Android Keystore under a fixed alias. It publishes
 * that certificate's SHA-256 fingerprint as a pin, with a 16-character code taken from it. The
 * connecting side accepts a server only when the fingerprint's leading characters equal the given
 * code or full pin.
 */
package ru.braririo.screen

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal

object LocalTls {
    /**
     * Hashes the DER encoding and writes each byte as two uppercase hex digits, for example 0x0A
     * becomes "0A". This gives the 64-character form that connect recognizes as a full pin.
     */
    fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02X".format(it) }

    /**
     * Synchronized so that concurrent calls cannot both find the alias missing and each generate a
     * key.
     */
    @Synchronized
    fun listen(port: Int = Wire.PORT): Listener {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A key is created only when the alias is absent and is reused afterwards, so the pin and
        // code stay the same across listens.
        if (!store.containsAlias(ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            generator.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setCertificateSubject(X500Principal("CN=BRARIRIO Screen"))
                    .setCertificateNotBefore(Date(System.currentTimeMillis() - 300_000))
                    .setCertificateNotAfter(Date(System.currentTimeMillis() + 10 * 365 * 24 * 60 * 60 * 1000L))
                    .build(),
            )
            generator.generateKeyPair()
        }
        // The server side offers the keystore key only for EC handshakes. The client-alias methods
        // return null because this context only serves.
        val keyManager = object : X509ExtendedKeyManager() {
            override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?) = if (keyType == "EC") ALIAS else null
            override fun getServerAliases(keyType: String?, issuers: Array<Principal>?) = if (keyType == "EC") arrayOf(ALIAS) else null
            override fun getPrivateKey(alias: String?): PrivateKey? = if (alias == ALIAS) store.getKey(ALIAS, null) as PrivateKey else null
            override fun getCertificateChain(alias: String?): Array<X509Certificate>? = if (alias == ALIAS) arrayOf(store.getCertificate(ALIAS) as X509Certificate) else null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
        }
        // Only a key manager is supplied, since the listener presents a certificate and checks
        // none.
        val ssl = SSLContext.getInstance("TLS").apply { init(arrayOf<KeyManager>(keyManager), null, SecureRandom()) }
        val server = ssl.serverSocketFactory.createServerSocket() as SSLServerSocket
        server.reuseAddress = true
        server.enabledProtocols = arrayOf("TLSv1.2")
        // The backlog of 2 keeps the queue of connections waiting to be accepted short.
        server.bind(InetSocketAddress(port), 2)
        val cert = store.getCertificate(ALIAS) as X509Certificate
        return Listener(server, fingerprint(cert))
    }

    fun connect(host: String, code: String, port: Int = Wire.PORT, connected: () -> Unit = {}): SSLSocket {
        // A full fingerprint is used as is; anything else is treated as a typed-in code.
        val expected = if (code.matches(Regex("[0-9A-F]{64}"))) code else Wire.normalizeCode(code)
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = throw CertificateException("Client certificates are not used")
            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
                val cert = chain?.firstOrNull() ?: throw CertificateException("No certificate")
                // The server is pinned by the leading part of its certificate fingerprint.
                val actual = fingerprint(cert).take(expected.length)
                if (!MessageDigest.isEqual(expected.toByteArray(), actual.toByteArray())) throw CertificateException("BRARIRIO_CERTIFICATE_MISMATCH")
            }
            // No issuers are advertised, because trust rests only on the fingerprint check.
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), SecureRandom()) }
        val socket = ssl.socketFactory.createSocket() as SSLSocket
        try {
            socket.enabledProtocols = arrayOf("TLSv1.2")
            socket.tcpNoDelay = true
            // This 8-second read timeout also bounds the handshake, and the connect itself gets 6
            // seconds.
            socket.soTimeout = 8_000
            socket.connect(InetSocketAddress(Wire.localIpv4(host), port), 6_000)
            // Runs once TCP is connected, before the handshake, so it fires even when the pin
            // check later fails.
            connected()
            socket.startHandshake()
            // After the handshake the read timeout becomes 65 seconds for normal traffic.
            socket.soTimeout = 65_000
            return socket
        } catch (e: Exception) { socket.close(); throw e }
    }

    /**
     * The code is the first 16 characters of the pin, which connect accepts as a prefix match.
     */
    data class Listener(val socket: SSLServerSocket, val pin: String) { val code: String get() = pin.take(16) }
    /**
     * Both key generation and key lookup use this alias, so changing it yields a new key and a new
     * pin.
     */
    private const val ALIAS = "braririo-screen-receiver-persistent-v2"
}
