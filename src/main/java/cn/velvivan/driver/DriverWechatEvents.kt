/*
 * Carries a one-shot flag that a WeChat payment screen returned; consumeReturn clears it
 * atomically and is true only once per report.
 */
package cn.velvivan.driver

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DriverWechatEvents {
    private val mutableReturn = MutableStateFlow(false)
    val returned: StateFlow<Boolean> = mutableReturn.asStateFlow()

    fun reportReturn() { mutableReturn.value = true }

    fun consumeReturn() = mutableReturn.compareAndSet(true, false)
}
