package cn.velvivan.driver

import org.json.JSONObject

internal fun parseDeviceDemoAccounts(source: String): DeviceDemoAccounts {
    // Malformed source yields an empty result instead of throwing.
    val root = runCatching { JSONObject(source) }.getOrNull() ?: return DeviceDemoAccounts()
    fun credentials(key: String): DeviceDemoAccount? {
        val item = root.optJSONObject(key) ?: return null
        // Only string values count. The account is trimmed and must be 1..80 characters.
        val account = (item.opt("account") as? String)
            ?.trim()
            ?.takeIf { it.length in 1..80 }
            ?: return null
        // The password is not trimmed. A bad field drops only that entry.
        val password = (item.opt("password") as? String)
            ?.takeIf { it.length in 1..128 }
            ?: return null
        return DeviceDemoAccount(account, password)
    }
    return DeviceDemoAccounts(credentials("driver"), credentials("vip-driver"))
}
