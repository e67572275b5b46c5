/*
 * Carries the fields of a WeChat VIP payment launch, including the timestamp and signature, all
 * kept as strings.
 */
package cn.velvivan.driver

data class WechatVipLaunch(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
)
