/*
 * Records a VIP plan payment, its validity window and any refund.
 */
package cn.velvivan.driver

data class VipPayment(
    val id: String,
    val planId: String,
    val priceCents: Long,
    val durationDays: Int,
    val status: String,
    val createdAt: String?,
    val confirmedAt: String?,
    val startsAt: String?,
    val expiresAt: String?,
    val refund: VipRefund?,
) {
    /**
     * Refundable only when status is "paid" and there is no refund or the refund's status is
     * "failed"; any other refund status blocks it.
     */
    val refundable: Boolean
        get() = status == "paid" && (refund == null || refund.status == "failed")
}
