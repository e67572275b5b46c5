/*
 * Renders one order's details with the driver's next progress step, and the paged list of
 * messages. orderStatus turns a server status code into a label and tag tone; the detail screen
 * uses it for the header tag, and the status also picks which progress action is offered. No
 * progress action appears until ui.detailVerified, and those buttons stay disabled while ui.busy
 * or ui.loading. A message row opens through the view model when tapped, and more messages load
 * through the shared footer.
 */
package cn.velvivan.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Unknown codes fall back to a neutral pending-update label instead of failing, so a new server
 * status still renders.
 */
internal fun orderStatus(status: String): Pair<String, TagTone> = when (status) {
    "assigned" -> "待服务" to TagTone.Blue
    "in_service" -> "服务中" to TagTone.Pending
    "awaiting_merchant" -> "待商家确认" to TagTone.Warning
    "completed" -> "已完成" to TagTone.Success
    "cancelled" -> "已取消" to TagTone.Neutral
    else -> "状态待更新" to TagTone.Neutral
}

@Composable
fun OrderDetailScreen(
    order: Order,
    ui: DriverUiState,
    onProgress: (String) -> Unit,
    onSupport: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    ContentColumn(ui.error, onRefresh, modifier, ui.loading) {
        SectionCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${order.pickup} → ${order.dropoff}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                val (label, tone) = orderStatus(order.status)
                StatusTag(label, tone)
            }
            KeyValue("订单编号", order.id)
            order.merchantName?.let { KeyValue("商家", it) }
            KeyValue("上车/装货", order.pickup)
            KeyValue("下车/卸货", order.dropoff)
            KeyValue("用车时间", formatTime(order.pickupAt))
            KeyValue("车型", order.vehicleName)
            KeyValue("运费", yuan(order.fareCents))
            order.feeNote?.let { KeyValue("费用说明", it) }
            order.contactName?.let { KeyValue("联系人", it) }
            order.contactPhone?.let { KeyValue("联系电话", it) }
            order.pickupNote?.let { KeyValue("上车备注", it) }
        }
        // Progress buttons wait for both busy and loading to clear. This keeps a second progress
        // request from being sent while one is in flight or while the order is reloading.
        val enabled = !ui.busy && !ui.loading
        if (!ui.detailVerified) {
            Text("正在核对订单…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (order.isCurrentDriver != false) {
            when (order.status) {
                "assigned" -> Button({ onProgress("start") }, Modifier.fillMaxWidth(), enabled = enabled) { Text("开始服务") }
                "in_service" -> Button({ onProgress("arrive") }, Modifier.fillMaxWidth(), enabled = enabled) { Text("已送达") }
                "awaiting_merchant" -> Text("等待商家确认完成", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The support button ignores loading and is disabled only while busy, so an appeal can be
        // started during a refresh.
        OutlinedButton(onSupport, Modifier.fillMaxWidth(), enabled = !ui.busy) { Text("订单申诉") }
    }
}

@Composable
internal fun MessagesContent(model: DriverViewModel, modifier: Modifier, ui: DriverUiState) {
    PagedColumn(ui, { model.refresh() }, modifier) {
        // The empty state shows only when nothing is loading and no error is shown. A first load
        // that is still running or has failed is therefore not shown as an empty inbox.
        if (ui.messages.isEmpty() && !ui.loading && ui.error == null) item {
            EmptyState("暂无消息", "订单动态会显示在这里。")
        }
        // Keying by message id keeps each row tied to its message when pages are appended or the
        // list refreshes. Ids must be unique within the list, because LazyColumn rejects duplicate
        // keys.
        items(ui.messages, key = { it.id }) { message ->
            SectionCard {
                Column(
                    Modifier.fillMaxWidth().clickable { model.openMessage(message) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(message.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${formatTime(message.createdAt)} · 订单 ${message.orderId}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // The footer is added last, so it sits below all appended rows. Its button passes
        // DriverList.Messages to model::loadMore.
        pageFooter(ui, DriverList.Messages, model::loadMore, "加载更多消息")
    }
}
