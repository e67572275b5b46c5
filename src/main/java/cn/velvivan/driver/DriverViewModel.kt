package cn.velvivan.driver

import java.math.BigDecimal

private const val driverPageSize = 20
private const val hallRefreshLimit = 100

val DriverUiState.activeOrderId: String?
    get() = when (section) {
        DriverSection.Support -> supportOrder?.id ?: return null
        else -> detail?.id ?: return null
    }

val DriverUiState.ordersView: String
    get() = if (history) "history" else "active"

val DriverUiState.hasCachedOrderReturn: Boolean
    get() = when (section) {
        DriverSection.Orders -> DriverList.Orders in pages
        DriverSection.Messages -> DriverList.Messages in pages
        else -> false
    }

/**
 * Clears the open order. A verified order that no longer fits the current view, or an unavailable
 * one, is removed from the list.
 */
fun DriverUiState.withOrderDetailsClosed(unavailable: Boolean = false): DriverUiState {
    val returned = copy(
        detail = null,
        supportOrder = null,
        detailVerified = false,
        section = if (returnToMessages) DriverSection.Messages else section,
        returnToMessages = false,
        history = history && !returnToMessages,
        status = if (unavailable) "当前无法查看该订单。" else null
    )
    val order = detail ?: return returned
    if (returned.section != DriverSection.Orders || orders.none { it.id == order.id }) return returned
    // Whether the viewed order still fits the active or history list it was opened from
    val belongsInCurrentView = if (history) {
        order.isCurrentDriver == false || order.status in setOf("completed", "cancelled")
    } else {
        order.isCurrentDriver != false && order.status in setOf("assigned", "in_service", "awaiting_merchant")
    }
    if (unavailable || detailVerified && !belongsInCurrentView) {
        // Step the page offset back by one so the next page load stays in step with one fewer row.
        val page = pages[DriverList.Orders]
        return returned.copy(
            orders = orders.filterNot { it.id == order.id },
            pages = if (page == null) pages else pages + (DriverList.Orders to page.copy(
                offset = (page.offset - 1).coerceAtLeast(0)
            ))
        )
    }
    // Only a verified detail overwrites its list row.
    return if (detailVerified) returned.copy(
        orders = orders.map { if (it.id == order.id) order else it }
    ) else returned
}

fun DriverUiState.sameListScope(other: DriverUiState) =
    section == other.section &&
        activeOrderId == other.activeOrderId &&
        (section != DriverSection.Orders || history == other.history) &&
        (section != DriverSection.Hall || hallFilters == other.hallFilters)

/**
 * The next offset is offset plus count, and the flag is set only for a full page. Example: offset
 * 20, count 20 gives 40 and true.
 */
private fun DriverUiState.withPage(
    list: DriverList,
    count: Int,
    offset: Int = 0,
    limit: Int = driverPageSize
) = copy(
    pages = pages + (list to DriverPage(offset + count, count == limit))
)

/**
 * On a duplicate key the incoming row wins but keeps the earlier position. New rows go at the end.
 */
internal fun <T> mergeRows(existing: List<T>, incoming: List<T>, key: (T) -> String) =
    (existing + incoming).associateBy(key).values.toList()

/**
 * Example: "12.5" gives 1250. Signs, exponents, more than two decimals, and Long overflow all give
 * null.
 */
fun parseCents(value: String): Long? {
    val amount = value.trim()
    if (!amount.matches(Regex("[0-9]+(\\.[0-9]{1,2})?"))) return null
    return runCatching { BigDecimal(amount).movePointRight(2).longValueExact() }.getOrNull()
}
