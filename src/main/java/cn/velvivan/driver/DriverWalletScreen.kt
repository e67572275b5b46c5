/*
 * Shows the wallet: a balance card, an optional withdrawal form, the receipt of the latest
 * withdrawal request, and two tabs for the ledger and the withdrawal history. Each tab's list has
 * its own paging footer. The selected tab and whether the form is open live in saveable state
 * here, and that state is passed to the balance card and tab items. Until ui.wallet exists, the
 * screen is an empty ContentColumn. The form renders only while the balance is not stale.
 */
package cn.velvivan.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun WalletScreen(
    ui: DriverUiState,
    onWithdraw: (Long) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: (DriverList) -> Unit,
    modifier: Modifier,
) {
    val ledgerSelected = rememberSaveable { mutableStateOf(true) }
    val withdrawOpen = rememberSaveable { mutableStateOf(false) }
    val wallet = ui.wallet
    if (wallet == null) {
        // With no wallet and no error, the bar is forced on, so a first load that has not started
        // yet still looks like loading. Once an error exists, only ui.loading drives the bar.
        ContentColumn(ui.error, onRefresh, modifier, ui.loading || ui.error == null) {}
        return
    }
    val balanceReady = !ui.walletBalanceStale
    val retry = ui.withdrawalToRetry
    val enabled = !ui.busy && !ui.loading
    val showLedger = ledgerSelected.value
    // While the balance is stale, an open form is hidden rather than closed. withdrawOpen stays
    // true, so the form returns once the balance is fresh.
    val showForm = withdrawOpen.value && balanceReady
    PagedColumn(ui, onRefresh, modifier) {
        item {
            with(BalanceCardItem(balanceReady, wallet.availableCents, wallet, ui, enabled, retry, ledgerSelected, onWithdraw, withdrawOpen, onRefresh)) { invoke() }
        }
        if (showForm) item {
            // Submitting calls onWithdraw and closes the form in the same step; cancelling only
            // closes it.
            WithdrawForm(wallet.availableCents, enabled, { onWithdraw(it); withdrawOpen.value = false }) { withdrawOpen.value = false }
        }
        ui.withdrawalReceipt?.let { receipt ->
            item {
                SectionCard("提现申请已提交") {
                    KeyValue("金额", yuan(receipt.amountCents))
                    KeyValue("状态", withdrawalStatus(receipt.status).first)
                }
            }
        }
        item { with(LedgerTabsItem(ledgerSelected)) { invoke() } }
        if (showLedger) {
            // The empty state shows whenever the list is empty, even during loading or after an
            // error, unlike the messages list.
            if (wallet.ledger.isEmpty()) item { EmptyState("暂无账单", "完成订单后，收入会显示在这里。") }
            items(wallet.ledger, key = { it.id }) { entry ->
                SectionCard { with(TransactionRowContent(entry)) { invoke() } }
            }
            pageFooter(ui, DriverList.Ledger, onLoadMore, "加载更多账单")
        } else {
            if (wallet.withdrawals.isEmpty()) item { EmptyState("暂无提现记录", "提交提现申请后会显示在这里。") }
            // Withdrawals are keyed by requestKey and ledger rows by id. Each key must be unique
            // within its list, because LazyColumn rejects duplicate keys.
            items(wallet.withdrawals, key = { it.requestKey }) { withdrawal ->
                SectionCard {
                    WalletRecordHeader("提现", withdrawal.amountCents)
                    val (label, tone) = withdrawalStatus(withdrawal.status)
                    StatusTag(label, tone)
                    Text(
                        formatTime(withdrawal.requestedAt),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            pageFooter(ui, DriverList.Withdrawals, onLoadMore, "加载更多提现记录")
        }
    }
}

@Composable
private fun WithdrawForm(available: Long, enabled: Boolean, onSubmit: (Long) -> Unit, onCancel: () -> Unit) {
    var amount by rememberSaveable { mutableStateOf("") }
    // Parsed again on every recomposition. A null result keeps the confirm button disabled.
    val cents = parseCents(amount)
    SectionCard("申请提现") {
        OutlinedTextField(
            amount,
            { if (it.length <= 12) amount = it },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("提现金额（元）") },
            supportingText = { Text("可提现 ${yuan(available)}") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Needs a parsed amount from one cent up to the available balance, inclusive. Example:
            // with 1250 available, 1250 is accepted, but 1251 and 0 are not.
            Button({ cents?.let(onSubmit) }, enabled = enabled && cents != null && cents in 1..available) { Text("确认提现") }
            TextButton(onCancel) { Text("取消") }
        }
    }
}

/**
 * The receipt card uses only the label, while history rows also use the tone. Unknown codes get a
 * neutral pending-update label.
 */
private fun withdrawalStatus(status: String): Pair<String, TagTone> = when (status) {
    "pending" -> "处理中" to TagTone.Pending
    "completed" -> "已到账" to TagTone.Success
    "failed" -> "失败" to TagTone.Danger
    else -> "状态待更新" to TagTone.Neutral
}
