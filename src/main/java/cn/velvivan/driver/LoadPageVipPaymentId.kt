/*
 * Holds a function reference that returns the id of a VipPayment.
 */
package cn.velvivan.driver

private val LoadPageVipPaymentId: (VipPayment) -> String = VipPayment::id
