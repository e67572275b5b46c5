/*
 * Shows the two ledger tabs as a lazy-list item. It reads and writes the selection through the
 * shared ledgerSelected state, which the balance card also resets when resubmitting.
 */
package cn.velvivan.driver

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LedgerTabsItem(private val ledgerSelected: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val selected = ledgerSelected.value
        val onSelected = remember(ledgerSelected) { { value: Boolean -> ledgerSelected.value = value } }
        DriverTabs(
            "钱包账单",
            "提现记录",
            selected,
            onSelected
        )
    }
}
