/*
 * start always returns null and stop does nothing, whatever context or permission flag is passed.
 */
package cn.velvivan.driver

import android.content.Context

internal class DriverPushSdk(context: Context) {
    fun start(): String? = null

    fun stop(hadPermission: Boolean) = Unit
}
