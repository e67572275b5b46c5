/*
 * Enumerates the two kinds of appeal target: orders and restrictions.
 */
package cn.velvivan.driver

enum class AppealType { Order, Restriction }
