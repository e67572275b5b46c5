/*
 * Summarizes a wallet: available and held balances in cents, with its ledger entries and
 * withdrawals.
 */
package cn.velvivan.driver

data class Wallet(
    val availableCents: Long,
    val heldCents: Long,
    val ledger: List<WalletEntry>,
    val withdrawals: List<Withdrawal>,
)
