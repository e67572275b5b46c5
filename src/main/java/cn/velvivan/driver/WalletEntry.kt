/*
 * Records one wallet ledger movement with its kind, amount in cents, optional source key and time.
 */
package cn.velvivan.driver

data class WalletEntry(
    val id: String,
    val kind: String,
    val amountCents: Long,
    val sourceKey: String?,
    val occurredAt: String,
)
