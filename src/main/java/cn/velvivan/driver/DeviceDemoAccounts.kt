/*
 * Pairs an optional driver and an optional VIP driver demo account, each null by default.
 */
package cn.velvivan.driver

data class DeviceDemoAccounts(
    val driver: DeviceDemoAccount? = null,
    val vipDriver: DeviceDemoAccount? = null
)

data class DeviceDemoAccount(val account: String, val password: String)
