/*
 * Renders the driver's order screen: a header with section tabs, a paged list of order cards, and
 * a dialog for hall filters. SectionContent works out from DriverUiState which list to show,
 * whether it has finished loading, and whether the driver is blocked from claiming. It passes
 * DriverViewModel callbacks down for section changes, paging, claiming, opening orders and setting
 * filters. A saveable flag links the header's filter button, which sets it, to the dialog, which
 * clears it on apply or dismiss. Filter edits build copies of the current HallFilters, so fields
 * that are not edited keep their values.
 */
package cn.velvivan.driver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The header's inputs are stored as fields and rendered when the instance is invoked;
 * SectionContent builds a new instance and calls it at once on each composition.
 */
private class OrdersHeader(
    private val isHall: Boolean,
    private val onSelect: (DriverSection) -> Unit,
    private val needsQualification: Boolean,
    private val filtersOpenState: MutableState<Boolean>,
    private val ui: DriverUiState,
    private val filters: HallFilters,
    private val onHallFilters: (HallFilters) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The tab callback's boolean picks the section: true selects Hall, false selects
            // Orders.
            DriverTabs("待抢单", "待服务", isHall) { hall ->
                onSelect(if (hall) DriverSection.Hall else DriverSection.Orders)
            }
            // Date chips and the filter button appear only in the hall, and only when
            // qualification does not block claiming.
            if (isHall && !needsQualification) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight plus horizontal scroll let the chips take the leftover width and
                    // scroll sideways, so the filter button stays in view.
                    Row(
                        Modifier
                            .weight(1f)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null offset means no date filter; a chip shows as selected only when
                        // dateOffset equals its offset, so dateOffset 1 highlights only the third
                        // chip.
                        listOf(
                            null to "全部日期",
                            0 to "今天",
                            1 to "明天",
                        ).forEach { (off, label) ->
                            val onFilterClick = remember(onHallFilters, filters, off) {
                                { onHallFilters(filters.copy(dateOffset = off)) }
                            }
                            // The click lambda is remembered with filters and offset as keys, so a
                            // click copies the filters from the current composition instead of an
                            // older value.
                            FilterChip(
                                selected = filters.dateOffset == off,
                                onClick = onFilterClick,
                                label = { DateChipLabel(label) },
                                enabled = !ui.busy,
                            )
                        }
                    }
                    // Opens the filter panel.
                    val onFilterClick = remember(filtersOpenState) {
                        { filtersOpenState.value = true }
                    }
                    // Disabled while busy, like the date chips.
                    TextButton(onClick = onFilterClick, enabled = !ui.busy) {
                        FilterButtonContent(filters)
                    }
                }
            }
        }
    }
}

@Composable
private fun DateChipLabel(label: String) {
    Text(label)
}

@Composable
private fun FilterButtonContent(filters: HallFilters) {
    // The label changes when the route or vehicle filters held in hasAdvanced are set; the date
    // chips are outside the dialog and shown apart.
    Text(if (filters.hasAdvanced) "筛选 · 已设" else "筛选")
}

/**
 * Draws the header (except in history), the paged list and, when the flag is set, the filter
 * dialog over it.
 */
@Composable
internal fun SectionContent(model: DriverViewModel, modifier: Modifier, ui: DriverUiState) {
    val isHall = ui.section == DriverSection.Hall
    // Is true only when qualification is known and not eligible; a null qualification does not
    // block claiming.
    val needsQualification = ui.qualification?.eligible == false
    // Saved across recreation, so an open dialog stays open after a configuration change.
    val filtersOpenState = rememberSaveable { mutableStateOf(false) }
    val orders = if (isHall) ui.hall else ui.orders
    // The hall also needs hallLoaded, so the empty message does not flash before the first hall
    // load: with hallLoaded false, an empty hall shows nothing.
    val loaded = !ui.loading && ui.error == null && (!isHall || ui.hallLoaded)
    Column(modifier) {
        if (!ui.history) {
            OrdersHeader(isHall, model::selectSection, needsQualification, filtersOpenState, ui, ui.hallFilters, model::setHallFilters)()
        }
        // Takes all height below the header; pulling to refresh calls model.refresh.
        PagedColumn(ui, { model.refresh() }, Modifier.weight(1f)) {
            // The qualification card comes first, above any orders, when an ineligible driver
            // views the hall.
            if (isHall && needsQualification) item {
                SectionCard {
                    Text("完成司机资料审核后才能抢单")
                    Button({ model.openQualification() }, enabled = !ui.busy) { Text("完善司机资料") }
                }
            }
            // Shown only after loading succeeds with no items, never during loading or after an
            // error.
            if (orders.isEmpty() && loaded) item {
                when {
                    // Hall wins over history; the hall's hint differs depending on whether
                    // advanced filters may be hiding orders.
                    isHall -> EmptyState("暂无可抢订单", if (ui.hallFilters.hasAdvanced) "可调整筛选条件后再看看。" else "新订单发布后会显示在这里。")
                    ui.history -> EmptyState("暂无历史订单", "已完成或已取消的订单会显示在这里。")
                    else -> EmptyState("暂无待服务订单", "抢到的订单会显示在这里。")
                }
            }
            // Order ids are the lazy keys, so they must be unique within one list.
            items(orders, key = { it.id }) { order ->
                OrderRow(order, isHall, !ui.busy && !needsQualification, { model.claim(order) }, { model.openOrder(order) })
            }
            // The footer pages whichever list is on screen.
            pageFooter(ui, if (isHall) DriverList.Hall else DriverList.Orders, model::loadMore, "加载更多订单")
        }
    }
    // The dialog sits outside the Column, so it does not take part in the list layout.
    if (filtersOpenState.value) {
        // Apply saves the filters and then closes the dialog; dismissing only closes it and keeps
        // the current filters.
        HallFilterDialog(ui, { model.setHallFilters(it); filtersOpenState.value = false }) { filtersOpenState.value = false }
    }
}

/**
 * Hall cards cannot be clicked and carry a claim button; service cards open the order on click and
 * show a status tag.
 */
@Composable
private fun OrderRow(order: Order, isHall: Boolean, claimEnabled: Boolean, onClaim: () -> Unit, onOpen: () -> Unit) {
    SectionCard {
        Column(
            Modifier.fillMaxWidth().clickable(enabled = !isHall, onClick = onOpen),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "${order.pickup} → ${order.dropoff}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(yuan(order.fareCents), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Text(
                "${formatTime(order.pickupAt)} · ${order.vehicleName}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The status label and tone come from orderStatus and show only outside the hall.
            if (!isHall) orderStatus(order.status).let { (label, tone) -> StatusTag(label, tone) }
        }
        if (isHall) {
            // The opening-time note appears only when the order has a regularOpensAt time.
            order.regularOpensAt?.let {
                Text("普通司机 ${formatTime(it)} 起可抢", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Disabled while busy or while qualification blocks claiming, as claimEnabled is
            // computed in SectionContent.
            Button(onClaim, Modifier.fillMaxWidth(), enabled = claimEnabled) { Text("抢单") }
        }
    }
}

/**
 * Edits a local draft of route and vehicle seeded from the current filters; nothing changes until
 * a button passes new filters to onApply.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HallFilterDialog(ui: DriverUiState, onApply: (HallFilters) -> Unit, onDismiss: () -> Unit) {
    val filters = ui.hallFilters
    // The seed is read only when the dialog first enters composition; because the dialog leaves
    // composition when closed, each reopening starts again from the then-current filters.
    var route by rememberSaveable { mutableStateOf(filters.route) }
    var vehicleId by rememberSaveable { mutableStateOf(filters.vehicleId) }
    // Apply trims the route and keeps the other filter fields; Reset clears route and vehicle and
    // applies at once instead of only resetting the draft.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("筛选订单") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input longer than 40 characters is rejected as a whole rather than cut short, so
                // pasting 41 characters leaves the old text unchanged.
                OutlinedTextField(
                    route,
                    { if (it.length <= 40) route = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("路线（上车或目的地）") },
                    singleLine = true,
                )
                Text("车型", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null vehicleId stands for all vehicles.
                    FilterChip(vehicleId == null, { vehicleId = null }, { Text("全部车型") })
                    // Vehicle choices come from the qualification; when it is null, only the
                    // all-vehicles chip appears.
                    ui.qualification?.vehicles.orEmpty().forEach { vehicle ->
                        FilterChip(vehicleId == vehicle.id, { vehicleId = vehicle.id }, { Text(vehicle.name) })
                    }
                }
            }
        },
        confirmButton = {
            Button({ onApply(filters.copy(route = route.trim(), vehicleId = vehicleId)) }, enabled = !ui.busy) { Text("应用") }
        },
        dismissButton = {
            TextButton({ onApply(filters.copy(route = "", vehicleId = null)) }, enabled = !ui.busy) { Text("重置") }
        },
    )
}
