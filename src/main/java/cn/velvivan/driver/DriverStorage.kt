/*
 * Keeps driver settings in one private SharedPreferences file, with keys namespaced by a prefix
 * and an account or driver id. The session token is AES-GCM encrypted under an Android Keystore
 * key created on first use, and stored as a base64 IV and ciphertext joined by a colon. Request
 * keys give each driver operation a stable UUID until it is cleared, and pendingWithdrawal reads
 * back those request keys that end in an amount. Blocking reads and synchronous commits run on the
 * IO dispatcher.
 */
package cn.velvivan.driver

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.edit
import java.io.IOException
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Returns empty accounts for invalid JSON. Each of the driver and vip-driver entries is null
 * unless its account string is 1..80 characters after trimming and its password string is 1..128
 * characters (the password is not trimmed).
 */
internal fun parseDeviceDemoAccounts(source: String): DeviceDemoAccounts {
    val root = runCatching { JSONObject(source) }.getOrNull() ?: return DeviceDemoAccounts()
    fun credentials(key: String): DeviceDemoAccount? {
        val item = root.optJSONObject(key) ?: return null
        val account = (item.opt("account") as? String)
            ?.trim()
            ?.takeIf { it.length in 1..80 }
            ?: return null
        val password = (item.opt("password") as? String)
            ?.takeIf { it.length in 1..128 }
            ?: return null
        return DeviceDemoAccount(account, password)
    }
    return DeviceDemoAccounts(credentials("driver"), credentials("vip-driver"))
}

class DriverStorage(private val context: Context) {
    private val storage = context.getSharedPreferences("velvivan_driver", Context.MODE_PRIVATE)

    suspend fun deviceDemoAccounts(): DeviceDemoAccounts {
        if (!BuildConfig.DEBUG) return DeviceDemoAccounts()
        return withContext(Dispatchers.IO) {
            val configuration = context.filesDir.resolve("velvivan-device-demo.json")
            // A missing, empty or over-8192-byte file yields no accounts without being read.
            if (!configuration.isFile || configuration.length() !in 1..8192) return@withContext DeviceDemoAccounts()
            try {
                parseDeviceDemoAccounts(configuration.readText())
            } catch (_: IOException) {
                DeviceDemoAccounts()
            }
        }
    }
    /**
     * Hall sound is on by default for an account with no saved choice.
     */
    fun wantsHallSound(accountId: String): Boolean =
        storage.getBoolean("hall:sound:$accountId", true)

    fun saveHallSound(accountId: String, enabled: Boolean) {
        storage.edit { putBoolean("hall:sound:$accountId", enabled) }
    }

    /**
     * Returns true only if some order with a parseable, unexpired pickupAt was not recorded yet
     * and the commit succeeded. Example: stored "5000|a", now 4000, orders a and b (b expiring at
     * 6000): a is skipped, "6000|b" is added, result true.
     */
    suspend fun rememberNewHallOrders(accountId: String, orders: List<Order>, observedAt: Instant): Boolean =
        withContext(Dispatchers.IO) {
            val key = "hall:heard:$accountId"
            val now = observedAt.toEpochMilli()
            // Entries are stored as "<expiry millis>|<order id>"; expired ones are dropped.
            val retained = storage.getStringSet(key, emptySet())
                .orEmpty()
                .filterTo(linkedSetOf()) { entry ->
                    (entry.substringBefore('|').toLongOrNull() ?: 0L) >= now
                }
            // retained is a fresh copy, so the set SharedPreferences returned is never changed in
            // place.
            val offered = retained.mapTo(linkedSetOf()) { it.substringAfter('|') }
            var audible = false
            orders.forEach { order ->
                val expiresAt = runCatching { Instant.parse(order.pickupAt).toEpochMilli() }.getOrNull()
                    ?: return@forEach
                if (expiresAt >= now && offered.add(order.id)) {
                    retained += "$expiresAt|${order.id}"
                    audible = true
                }
            }
            // Writes only when something new was heard; a failed commit makes the result false.
            audible && storage.edit().putStringSet(key, retained).commit()
        }

    fun wantsPush(accountId: String): Boolean = storage.getBoolean("push:enabled:$accountId", false)

    fun savePushOptIn(accountId: String, enabled: Boolean) {
        storage.edit { putBoolean("push:enabled:$accountId", enabled) }
    }

    fun pushRegistration(accountId: String): String? = storage.getString("push:rid:$accountId", null)

    fun savePushRegistration(accountId: String, registrationId: String?) {
        storage.edit { putString("push:rid:$accountId", registrationId) }
    }

    fun pendingWechatPayment(accountId: String): String? = storage.getString("wechat:pending:$accountId", null)

    /**
     * Commits synchronously, so the payment id is written before this returns.
     */
    suspend fun savePendingWechatPayment(accountId: String, paymentId: String) = withContext(Dispatchers.IO) {
        storage.edit(commit = true) { putString("wechat:pending:$accountId", paymentId) }
    }

    /**
     * A value that fails to split, decode or decrypt is removed, and null is returned.
     */
    suspend fun token(): String? = withContext(Dispatchers.IO) {
        val stored = storage.getString(TOKEN, null) ?: return@withContext null
        runCatching {
            val parts = stored.split(':', limit = 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit GCM tag; the IV is the base64 part before the colon.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)))
            cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)).toString(Charsets.UTF_8)
        }.getOrElse {
            storage.edit { remove(TOKEN) }
            null
        }
    }

    /**
     * A null token removes the stored one. Otherwise the cipher picks a fresh IV each time, which
     * is saved as "iv:ciphertext".
     */
    suspend fun saveToken(token: String?) = withContext(Dispatchers.IO) {
        if (token == null) {
            storage.edit(commit = true) { remove(TOKEN) }
        } else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val encrypted = Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
            storage.edit(commit = true) { putString(TOKEN, "$iv:$encrypted") }
        }
    }

    /**
     * Returns the same UUID for a driver and operation on every call until clearRequest removes
     * it. A failed commit throws IllegalStateException instead of returning an unsaved key.
     */
    suspend fun requestKey(driverId: String, operation: String): String = withContext(Dispatchers.IO) {
        val name = "request:$driverId:$operation"
        storage.getString(name, null) ?: UUID.randomUUID().toString().also {
            check(storage.edit().putString(name, it).commit()) { "Unable to save request identity" }
        }
    }

    /**
     * After this, requestKey issues a new UUID for the operation.
     */
    suspend fun clearRequest(driverId: String, operation: String) = withContext(Dispatchers.IO) {
        storage.edit(commit = true) { remove("request:$driverId:$operation") }
    }

    /**
     * Matches request keys for the operation withdraw:<amount>. For example,
     * request:d1:withdraw:500 with value u gives PendingWithdrawal(500, u). Suffixes that are not
     * numbers are skipped, and if several keys match, the first in map iteration order wins.
     */
    suspend fun pendingWithdrawal(driverId: String): PendingWithdrawal? = withContext(Dispatchers.IO) {
        val prefix = "request:$driverId:withdraw:"
        storage.all.entries
            .filter { it.key.startsWith(prefix) }
            .firstNotNullOfOrNull { (key, value) ->
                val amount = key.removePrefix(prefix).toLongOrNull() ?: return@firstNotNullOfOrNull null
                (value as? String)?.let { PendingWithdrawal(amount, it) }
            }
    }

    /**
     * Loads the AES key by its fixed alias, or generates a GCM, no-padding key for encryption and
     * decryption the first time.
     */
    private fun key(): SecretKey {
        val alias = "velvivan-driver-session"
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keys.getKey(alias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(spec)
            generateKey()
        }
    }

    companion object {
        /**
         * Preference key that holds the encrypted session token.
         */
        private const val TOKEN = "session"
    }
}
