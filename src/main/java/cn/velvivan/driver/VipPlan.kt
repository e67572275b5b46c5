/*
 * Describes a VIP plan by price in cents, length in days and optional version.
 */
package cn.velvivan.driver

data class VipPlan(
    val id: String,
    val priceCents: Long,
    val durationDays: Int,
    val version: Long?,
)
