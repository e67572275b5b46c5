/*
 * Snapshot of VIP membership: whether it is active, its expiry, the offered plans, past payments
 * and payment channel settings, plus two computed availability flags.
 */
package cn.velvivan.driver

/**
 * In wechatAvailable, a null paymentAvailable does not count as false, and pendingPayment is null
 * when left out.
 */
data class VipStatus(
    val active: Boolean,
    val expiresAt: String?,
    val plans: List<VipPlan>,
    val payments: List<VipPayment>,
    val paymentAvailable: Boolean?,
    val paymentMode: String?,
    val wechatAppId: String?,
    // 待处理的直接支付单（创建了还没支付）
    val pendingPayment: VipPayment? = null,
) {
    // 客户端内置的微信 app id 为空，因此这里恒为 false
    val wechatAvailable: Boolean
        get() = paymentMode == "wechat" &&
            paymentAvailable != false &&
            "".isNotEmpty() &&
            "" == wechatAppId

    // 假支付演示通路不可用，无论后端返回什么 payment_mode
    val demoAvailable: Boolean
        get() = false
}
