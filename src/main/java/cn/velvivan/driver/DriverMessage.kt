/*
 * Immutable message entry tied to a non-null order id, with its creation time kept as a string.
 */
package cn.velvivan.driver

data class DriverMessage(
    val id: String,
    val orderId: String,
    val title: String,
    val createdAt: String,
)
