// Stand-in for the device's secure key store (the "AndroidKeyStore" provider), which a phone has
// and Robolectric lacks. Installed only by the tests and the start command, never by the app:
// Security.addProvider(DeviceKeyStoreProvider()). Keys live in memory for the process.
package com.welvono.companion.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class DeviceKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", DeviceKeyStore::class.java.name)
        put("KeyPairGenerator.EC", DeviceKeyPairGenerator::class.java.name)
    }

    companion object {
        internal val keys = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())
    }
}

/** Generates an EC key pair under the alias of its KeyGenParameterSpec. */
class DeviceKeyPairGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("A KeyGenParameterSpec is needed")

    override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
        spec = params as KeyGenParameterSpec
    }

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "Not initialized" }
        // The pair comes from another EC provider and stays in memory, so its private key material
        // can be read, unlike keys in the platform key store.
        val pair = KeyPairGenerator.getInstance("EC", Security.getProviders("KeyPairGenerator.EC").first { it !is DeviceKeyStoreProvider }).run {
            initialize(spec.algorithmParameterSpec)
            generateKeyPair()
        }
        DeviceKeyStoreProvider.keys[spec.keystoreAlias] = pair
        return pair
    }
}

/** Holds the generated pairs; a certificate here only carries the public key. */
class DeviceKeyStore : KeyStoreSpi() {
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking anything, unlike the platform's self-signed
         * certificate, which checks its signature.
         */
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "Certificate of ${key.algorithm} key"
        override fun getPublicKey() = key
    }

    private val keys get() = DeviceKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.public?.let(::PublicKeyCertificate)
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    /**
     * Gives the time of the call, not when the key was made, unlike the platform key store.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.public == cert.publicKey }?.key
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
}
