/*
 * Binds readOrder as a function reference under a name private to this file.
 */
package cn.velvivan.driver

private val DriverOrderListReader = ::readOrder
