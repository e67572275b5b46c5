/*
 * Holds a function reference that returns the id of an Order.
 */
package cn.velvivan.driver

private val LoadPageOrderId1: (Order) -> String = Order::id
