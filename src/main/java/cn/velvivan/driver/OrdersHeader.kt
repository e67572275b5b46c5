package cn.velvivan.driver

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Header for the driver orders screen: the two tabs, plus date chips and a filter button shown
 * only on the hall tab.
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
            // The first tab maps to true, so true selects Hall and false selects Orders.
            DriverTabs("待抢单", "待服务", isHall) { h ->
                onSelect(if (h) DriverSection.Hall else DriverSection.Orders)
            }
            // The filter row is hidden on the orders tab and while qualification is still needed.
            if (isHall && !needsQualification) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the chips scroll inside the leftover width, so the button
                    // after them keeps its full size.
                    Row(
                        Modifier
                            .weight(1f)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null offset means no date restriction; 0 is today and 1 is tomorrow.
                        listOf(
                            null to "全部日期",
                            0 to "今天",
                            1 to "明天",
                        ).forEach { (off, label) ->
                            val onFilterClick = remember(onHallFilters, filters, off) {
                                { onHallFilters(filters.copy(dateOffset = off)) }
                            }
                            // Exactly one chip is selected, the one whose offset equals
                            // filters.dateOffset, including null.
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
                    // Disabled while ui.busy, like the chips.
                    TextButton(onClick = onFilterClick, enabled = !ui.busy) {
                        ResetButtonContent(filters)
                    }
                }
            }
        }
    }
}
