/*
 * A plain stand-in for the device key store ("AndroidKeyStore"), which Robolectric lacks: a JCA
 * provider under that name whose KeyStore holds secret keys in memory and whose AES KeyGenerator
 * takes a KeyGenParameterSpec and stores the key under its alias. The tests and the start install
 * it; DriverStorage's key code runs through it unchanged.
 */
package cn.velvivan.driver

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "In-memory device key store") {
    /**
     * Keys live only in this map and are lost when install replaces the provider, whereas the
     * Android Keystore keeps them across restarts.
     */
    private val secrets = mutableMapOf<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", "", null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            secrets[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { secrets.remove(alias) }
        override fun engineAliases() = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in secrets
        override fun engineSize() = secrets.size
        override fun engineIsKeyEntry(alias: String) = alias in secrets
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keySize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineGenerateKey(): SecretKey {
            // Always makes a 256-bit key and ignores the spec's size, purposes and block modes,
            // which the Android Keystore applies and enforces.
            val key = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")
            secrets[checkNotNull(alias)] = key
            return key
        }
    }

    companion object {
        /** Replaces any earlier copy, so each Robolectric sandbox gets a provider of its own classes. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
