/*
 * Derives and checks the values for nearby pairing. The commitment is a SHA-256 hash of a
 * length-prefixed encoding of nonce, PIN, name and public key. The transcript recomputes that
 * commitment and compares it with the received one before appending the challenge. The transcript
 * then feeds both the 8-digit comparison code and ECDSA signature verification. Each hash prefixes
 * its own domain label, so the same input gives unrelated digests per purpose.
 */
package ru.braririo.screen

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec

/** Сопряжение поблизости: коммит, транскрипт, короткий код (SAS) и проверка подписи. */
object NearbyPairingAuth {
    const val MAGIC = 1447314225
    const val VERSION = 2

    /**
     * Resolved once on first use; it serves only as the reference for comparing incoming keys.
     */
    private val curve: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").let { alg ->
            alg.init(ECGenParameterSpec("secp256r1"))
            alg.getParameterSpec(ECParameterSpec::class.java)
        }
    }

    /**
     * Accepts only X.509-encoded secp256r1 keys whose curve, generator, order and cofactor all
     * match. The key must also re-encode to exactly the input bytes, so each key has one accepted
     * byte form. Bad input ends in an exception.
     */
    fun publicKey(bytes: ByteArray): ECPublicKey {
        require(bytes.size in 1..512)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes)) as ECPublicKey
        val spec = key.params
        require(spec.curve == curve.curve && spec.generator == curve.generator &&
            spec.order == curve.order && spec.cofactor == curve.cofactor) { "Pairing requires secp256r1" }
        require(MessageDigest.isEqual(key.encoded, bytes)) { "Invalid pairing public key encoding" }
        return key
    }

    /**
     * The PIN must be 64 uppercase hex digits, and the name 1 to 64 characters with no control
     * characters. The key is checked only for validity. writeUTF and the explicit key length
     * prefix every variable field, so field boundaries cannot shift between inputs.
     */
    private fun base(clientNonce: ByteArray, pin: String, name: String, publicKey: ByteArray): ByteArray {
        require(clientNonce.size == 32 && pin.matches(Regex("[0-9A-F]{64}")) &&
            name.length in 1..64 && name.none(Char::isISOControl))
        publicKey(publicKey)
        return encode { out -> out.writeInt(MAGIC); out.writeInt(VERSION); out.writeUTF(pin); out.writeUTF(name)
            out.writeInt(publicKey.size); out.write(publicKey); out.write(clientNonce) }
    }

    private fun hash(domain: String, bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(encode { it.writeUTF(domain); it.write(bytes) })

    private fun encode(block: (DataOutputStream) -> Unit) = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use(block); bytes.toByteArray()
    }

    /** Хеш параметров сопряжения с отдельной доменной меткой. */
    fun commitment(clientNonce: ByteArray, pin: String, name: String, publicKey: ByteArray): ByteArray =
        hash("BRARIRIO nearby commitment v1", base(clientNonce, pin, name, publicKey))

    fun transcript(clientNonce: ByteArray, challenge: ByteArray, pin: String, name: String,
                   publicKey: ByteArray, commitment: ByteArray): ByteArray {
        // The comparison below uses MessageDigest.isEqual rather than a plain array equality
        // check.
        require(challenge.size == 32 && commitment.size == 32)
        require(MessageDigest.isEqual(commitment(clientNonce, pin, name, publicKey), commitment)) {
            "Pairing commitment mismatch"
        }
        return encode { out -> out.writeUTF("BRARIRIO nearby proof v1")
            out.write(base(clientNonce, pin, name, publicKey)); out.write(challenge); out.write(commitment) }
    }

    fun code(transcript: ByteArray): String {
        require(transcript.size in 1..2048)
        // The first 8 digest bytes are read as unsigned and reduced mod 10^8, then zero-padded.
        // For example, 1234567 becomes "01234567" and is returned as "0123 4567".
        val n = BigInteger(1, hash("BRARIRIO nearby SAS v1", transcript).copyOfRange(0, 8))
            .mod(BigInteger.valueOf(100_000_000)).toString().padStart(8, '0')
        return "${n.take(4)} ${n.drop(4)}"
    }

    fun verify(publicKey: ByteArray, transcript: ByteArray, signature: ByteArray): Boolean {
        // Any exception from a bad length, a bad key or a malformed signature yields false instead
        // of propagating.
        return runCatching {
            require(signature.size in 1..128)
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey(publicKey))
            verifier.update(transcript)
            verifier.verify(signature)
        }.getOrDefault(false)
    }
}
