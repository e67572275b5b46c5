/*
 * Launcher that reports every WeChat payment as unavailable, whatever it is given.
 */
package cn.velvivan.driver

import android.content.Context

class DriverWechatPay(context: Context) {
    suspend fun launch(payment: WechatVipLaunch): WechatLaunchResult = WechatLaunchResult.Unavailable
}
