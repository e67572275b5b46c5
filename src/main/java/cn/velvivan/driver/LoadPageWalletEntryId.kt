/*
 * Holds a function reference that returns the id of a WalletEntry.
 */
package cn.velvivan.driver

private val LoadPageWalletEntryId: (WalletEntry) -> String = WalletEntry::id
