/*
 * Holds an amount in whole cents with its request key; as a data class, equality compares both
 * fields.
 */
package cn.velvivan.driver

data class PendingWithdrawal(val amountCents: Long, val requestKey: String)
