/*
 * Renders one wallet ledger entry inside a column. A header shows a label mapped from the entry
 * kind together with the amount, then the formatted time follows, and an order number is added
 * only for order-fare source keys. WalletRecordHeader is internal and takes a plain label and
 * amount.
 */
package cn.velvivan.driver

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class TransactionRowContent(private val transaction: WalletEntry) {
    @Composable
    operator fun ColumnScope.invoke() {
        WalletRecordHeader(ledgerLabel(transaction.kind), transaction.amountCents)
        Text(
            formatTime(transaction.occurredAt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A sourceKey of "order-fare:A12" shows "A12". A null key, or a key with any other prefix,
        // shows no row.
        transaction.sourceKey?.takeIf { it.startsWith("order-fare:") }?.removePrefix("order-fare:")?.let {
            KeyValue("订单编号", it)
        }
    }
}

@Composable
internal fun WalletRecordHeader(label: String, cents: Long) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(yuan(cents), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

/**
 * Unknown kind values fall back to a generic label instead of failing.
 */
private fun ledgerLabel(kind: String) = when (kind) {
    "order_fare" -> "订单收入"
    "withdrawal" -> "提现"
    "refund" -> "退款"
    else -> "其他"
}
