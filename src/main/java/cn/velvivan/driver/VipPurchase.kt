/*
 * Pairs a VIP payment with its WeChat launch data, which may be null.
 */
package cn.velvivan.driver

data class VipPurchase(val payment: VipPayment, val launch: WechatVipLaunch?)
