/*
 * Holds a function reference that returns the id of an Order.
 */
package cn.velvivan.driver

private val LoadPageOrderId2: (Order) -> String = Order::id
