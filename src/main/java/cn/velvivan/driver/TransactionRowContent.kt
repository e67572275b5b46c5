package cn.velvivan.driver

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TransactionRowContent(private val transaction: WalletEntry) {
    @Composable
    operator fun ColumnScope.invoke() {
        WalletRecordHeader(ledgerLabel(transaction.kind), transaction.amountCents)
        Text(
            formatTime(transaction.occurredAt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Only keys with the "order-fare:" prefix show an order number; "order-fare:A1" shows
        // "A1". Null or other keys show nothing.
        transaction.sourceKey?.takeIf { it.startsWith("order-fare:") }?.removePrefix("order-fare:")?.let {
            KeyValue("订单编号", it)
        }
    }
}
