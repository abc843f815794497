/*
 * Returns the phone's long-lived EC P-256 signing key pair from the Android Keystore under one
 * fixed alias. The first call creates the key, and later calls read the same entry back, so the
 * public key stays the same across runs.
 */
package ru.braririo.screen

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec

object DeviceIdentity {
    private const val Alias = "braririo-screen-phone-v1"

    /**
     * Synchronized so that two concurrent first calls cannot both find the alias missing and both
     * generate a key.
     */
    @Synchronized
    fun phone(): KeyPair {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(Alias)) {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore",
            )
            val specification = KeyGenParameterSpec.Builder(
                Alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            generator.initialize(specification)
            // The returned pair is discarded, because both paths read the key back from the store
            // below.
            generator.generateKeyPair()
        }

        // The public key is taken from the certificate the keystore keeps with the entry.
        val certificate = keyStore.getCertificate(Alias)
        val privateKey = keyStore.getKey(Alias, null) as PrivateKey
        return KeyPair(certificate.publicKey, privateKey)
    }
}
