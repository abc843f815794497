/*
 * Provides device-trust helpers: a hex identifier derived from a public key, and a byte transcript
 * to be signed. It signs and checks messages with ECDSA over SHA-256 and reads and writes
 * length-prefixed byte fields. The transcript output is the message meant for sign and verify. A
 * signature checks out only if identical inputs are encoded again in the same order.
 */
package ru.braririo.screen

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

object DeviceAuth {
    /**
     * Uppercase hex of the SHA-256 digest is always 64 characters, the same [0-9A-F]{64} form that
     * transcript requires for tvPin.
     */
    fun id(publicKey: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02X".format(it) }

    fun transcript(nonce: ByteArray, tvPin: String, name: String): ByteArray {
        // Any failed precondition throws IllegalArgumentException; the name length is counted in
        // UTF-16 chars.
        require(nonce.size == 32 && tvPin.matches(Regex("[0-9A-F]{64}")) && name.length in 1..64)
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF("BRARIRIO trusted device v4")
                // The nonce goes in raw because its size is fixed at 32. writeUTF prefixes each
                // string with a 2-byte length, so the boundary between pin and name cannot shift.
                output.write(nonce)
                output.writeUTF(tvPin)
                output.writeUTF(name)
            }
            // Read after the DataOutputStream is closed and flushed, so every field is included.
            bytes.toByteArray()
        }
    }

    fun sign(key: PrivateKey, message: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(message)
            sign()
        }

    // Any malformed input or non-P-256 key yields false instead of throwing.
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray) = runCatching {
        // Empty or oversized inputs are rejected before parsing. The require failure is caught by
        // runCatching and becomes false.
        require(publicKey.size in 1..512 && signature.size in 1..128)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)) as ECPublicKey
        require(key.params.curve.field.fieldSize == 256)
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    fun readBytes(input: DataInputStream, maximum: Int): ByteArray {
        val length = input.readInt()
        // The length is a 4-byte big-endian int. Zero, negative or oversized values throw before
        // any allocation. readFully throws EOFException if the stream ends early.
        require(length in 1..maximum) { "Invalid authentication field" }
        val value = ByteArray(length)
        input.readFully(value)
        return value
    }

    fun writeBytes(output: DataOutputStream, bytes: ByteArray) {
        // Mirrors readBytes with a 4-byte length and then the raw bytes. An empty array is
        // written, but readBytes would reject its zero length.
        output.writeInt(bytes.size)
        output.write(bytes)
    }
}
