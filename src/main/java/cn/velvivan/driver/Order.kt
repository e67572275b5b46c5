/*
 * Immutable value holding one order's data, with the route, pickup time, fare in whole cents and
 * optional contact, note and version fields.
 */
package cn.velvivan.driver

/**
 * Only availableAt has a default, so callers must pass every other field, even the nullable ones.
 */
data class Order(
    val id: String,
    val status: String,
    val isCurrentDriver: Boolean?,
    val merchantName: String?,
    val vehicleName: String,
    val pickup: String,
    val dropoff: String,
    val pickupAt: String,
    val fareCents: Long,
    val feeNote: String?,
    val contactName: String?,
    val contactPhone: String?,
    val pickupNote: String?,
    val version: Long?,
    val regularOpensAt: String?,
    val availableAt: String? = null
)
