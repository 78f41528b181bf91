/*
 * Creates or reuses one EC signing key pair under a fixed alias in the Android Keystore, and
 * exports its public key as Base64 text.
 */
package com.welvono.companion.data.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/**
 * The device's own key pair, kept in the Android Keystore; only its public half leaves the device,
 * sent to the server when pairing.
 */
object KeystoreManager {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "travelapp_companion_device_key"

    /** Base64 (no wrap) of the X.509 public key, creating the key pair on first use. */
    fun getOrCreatePublicKey(): String {
        // The AndroidKeyStore must be loaded before it can be read; load(null) passes no stream or
        // password.
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // If an entry already exists, its certificate supplies the public key. Only when the alias
        // is absent is a P-256 key generated; the Keystore stores it under ALIAS, so later calls
        // reuse it.
        val publicKey = keyStore.getCertificate(ALIAS)?.publicKey ?: KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER).run {
            initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generateKeyPair().public
        }
        // encoded is the DER form of the X.509 SubjectPublicKeyInfo, and NO_WRAP keeps the Base64
        // text on one line.
        return Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }
}
