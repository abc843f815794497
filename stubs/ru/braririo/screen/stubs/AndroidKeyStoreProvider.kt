// Stand-in for the device's key store: a JCA provider named "AndroidKeyStore" that keeps keys in
// memory for the life of the process. Only the calls LocalTls and DeviceIdentity make are served.
package ru.braririo.screen.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val entries = Collections.synchronizedMap(LinkedHashMap<String, Pair<PrivateKey, Certificate>>())

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.let { arrayOf(it.second) }
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Always null in this stub. The platform's AndroidKeyStore returns the key's creation
         * date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.second == cert }?.key
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        /**
         * Throws here, whereas the platform's AndroidKeyStore accepts imported key entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            // The pair is made in software by another installed EC provider, from the spec's
            // parameters only. Purposes, digests and other authorisations in the spec are not
            // enforced, unlike in the platform's key store.
            val pair = KeyPairGenerator.getInstance("EC", Security.getProviders().first { it !is AndroidKeyStoreProvider && it.getService("KeyPairGenerator", "EC") != null }).apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val subject = org.bouncycastle.asn1.x500.X500Name(spec.certificateSubject.name)
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(now), spec.certificateNotBefore ?: Date(now),
                spec.certificateNotAfter ?: Date(now + 365L * 24 * 3600 * 1000), subject, pair.public,
            ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            entries[spec.keystoreAlias] = pair.private to JcaX509CertificateConverter().getCertificate(holder)
            return pair
        }
    }
}
