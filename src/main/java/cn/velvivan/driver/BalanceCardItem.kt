/*
 * Renders the wallet balance card as one lazy-list item. When the balance is ready, it shows the
 * available and held amounts; otherwise it shows a checking or pending message, followed by a
 * single action button. The button's action and its label are picked by the same order of cases: a
 * pending retry amount first, then a ready balance, then a refresh. The caller passes in two
 * MutableState holders that this card writes to: it clears ledgerSelected before resubmitting and
 * sets withdrawOpen to open the withdraw flow.
 */
package cn.velvivan.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the values for one render. available and retry are amounts passed to yuan, like
 * wallet.heldCents. A non-null retry marks an earlier withdrawal request whose result is not yet
 * confirmed.
 */
internal class BalanceCardItem(
    private val balanceReady: Boolean,
    private val available: Long,
    private val wallet: Wallet,
    private val ui: DriverUiState,
    private val enabled: Boolean,
    private val retry: Long?,
    private val ledgerSelected: MutableState<Boolean>,
    private val onWithdraw: (Long) -> Unit,
    private val withdrawOpen: MutableState<Boolean>,
    private val onRefresh: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            contentColor = Color.White
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("可提现余额", color = Color(0xFFE2EBFB), style = MaterialTheme.typography.labelLarge)
                // The amounts appear only when balanceReady is true. Otherwise the headline shows
                // whether ui.loading or ui.busy is in progress, or whether the balance simply
                // needs updating.
                if (balanceReady) {
                    Text(
                        yuan(available),
                        style = MaterialTheme.typography.headlineLarge.copy(fontFeatureSettings = "tnum"),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "冻结中 ${yuan(wallet.heldCents)}",
                        color = Color(0xFFE2EBFB),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    Text(
                        if (ui.loading || ui.busy) "正在核对余额" else "余额待更新",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // With enabled true, balanceReady true, available 0 and retry null, the button is
                // disabled. Setting retry to 5000 enables it again. An unready balance keeps the
                // button enabled so the user can still refresh.
                val withdrawEnabled = enabled && (!balanceReady || available > 0L || retry != null)
                // The keys cover every value the lambda captures, so it is rebuilt when any of
                // them changes. available is not a key because the click only opens the withdraw
                // flow and does not read the amount.
                val onClick = remember(retry, balanceReady, onWithdraw, ledgerSelected, withdrawOpen, onRefresh) {
                    {
                        when {
                            // A pending retry wins even over a ready balance. ledgerSelected is
                            // set to false before onWithdraw resubmits the same retry amount.
                            retry != null -> {
                                ledgerSelected.value = false
                                onWithdraw(retry)
                            }
                            balanceReady -> withdrawOpen.value = true
                            else -> onRefresh()
                        }
                    }
                }
                Button(
                    onClick = onClick,
                    enabled = withdrawEnabled,
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                        disabledContainerColor = Color(0xFF355685),
                        disabledContentColor = Color(0xFFD9E6FD)
                    )
                ) {
                    WithdrawButtonContent(retry, balanceReady)
                }
                // This note appears only while a retry is pending, and it shows the amount the
                // button will resubmit.
                if (retry != null) {
                    Text("上次申请 ${yuan(retry)} 的结果待确认。", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The label uses the same case order as the onClick when block, so the text always matches the
 * action taken. Change both together.
 */
@Composable
private fun WithdrawButtonContent(retry: Long?, balanceReady: Boolean) {
    Text(
        when {
            retry != null -> "重新提交"
            balanceReady -> "提现"
            else -> "刷新余额"
        },
        fontWeight = FontWeight.SemiBold
    )
}
