package cn.velvivan.driver

/**
 * 提现单视图。[amountCents] 单位为分。
 */
data class Withdrawal(
    val requestKey: String,
    val amountCents: Long,
    val status: String,
    val requestedAt: String,
    val finishedAt: String? = null,
)
