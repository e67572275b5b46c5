/*
 * Lists the four possible outcomes of trying to start a WeChat launch.
 */
package cn.velvivan.driver

enum class WechatLaunchResult {
    Launched,
    Unavailable,
    ClientMissing,
    Failed,
}
