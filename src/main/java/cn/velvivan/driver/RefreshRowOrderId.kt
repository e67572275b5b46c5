/*
 * Holds a function reference that returns the id of an Order.
 */
package cn.velvivan.driver

private val RefreshRowOrderId: (Order) -> String = Order::id
