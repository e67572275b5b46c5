/*
 * Immutable case record, with nullable order, restriction, resolution and attachment fields and
 * timestamps kept as strings.
 */
package cn.velvivan.driver

data class DriverCase(
    val id: String,
    val status: String,
    val orderId: String?,
    val restrictionId: String?,
    val category: String,
    val description: String,
    val resolution: String?,
    val createdAt: String,
    val updatedAt: String,
    val attachmentName: String?,
)
