/*
 * Holds one refund record for a VIP payment, with the price kept in whole cents.
 */
package cn.velvivan.driver

data class VipRefund(
    val paymentId: String,
    val priceCents: Long,
    val status: String,
    val reason: String,
    val reviewNote: String?,
    val resultNote: String?,
    val updatedAt: String,
)
