/*
 * Pairs an order id with a notification id; as a data class, two instances are equal when both ids
 * match.
 */
package cn.velvivan.driver

data class OrderNotification(
    val orderId: String,
    val notificationId: String
)
