/*
 * Holds a function reference that returns the requestKey of a Withdrawal, not an id.
 */
package cn.velvivan.driver

private val LoadPageWithdrawalRequestKey: (Withdrawal) -> String = Withdrawal::requestKey
