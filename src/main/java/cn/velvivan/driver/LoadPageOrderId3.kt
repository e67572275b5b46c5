/*
 * Holds a function reference that returns the id of an Order.
 */
package cn.velvivan.driver

private val LoadPageOrderId3: (Order) -> String = Order::id
