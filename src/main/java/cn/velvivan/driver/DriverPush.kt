/*
 * Holds the click action string, and parses push text into JSON, returning null if it is null,
 * longer than 16384 characters or malformed.
 */
package cn.velvivan.driver

import org.json.JSONObject

internal const val DRIVER_NOTIFICATION_ACTION = "cn.velvivan.driver.NOTIFICATION_CLICK"

internal fun pushJson(value: String?): JSONObject? =
    value?.takeIf { it.length <= 16_384 }
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
