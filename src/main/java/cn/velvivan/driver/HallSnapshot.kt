/*
 * One hall answer with the time it was observed; newOffersAfter compares it with the previous
 * answer.
 */
package cn.velvivan.driver

import java.time.Instant

data class HallSnapshot(
    val orders: List<Order>,
    val observedAt: Instant? = null
) {
    /**
     * Returns orders that were absent before and became available at or after the earlier time.
     * The result is empty when either time is missing or no time has passed. Orders without a
     * parseable availableAt are left out.
     */
    fun newOffersAfter(previous: HallSnapshot?): List<Order> {
        val since = previous?.observedAt ?: return emptyList()
        val now = observedAt ?: return emptyList()
        if (!now.isAfter(since)) return emptyList()
        val existing = previous.orders.mapTo(mutableSetOf()) { it.id }
        return orders.filter { order ->
            order.id !in existing &&
                order.availableAt?.runCatching { Instant.parse(this) }
                    ?.getOrNull()
                    ?.let { !it.isBefore(since) } == true
        }
    }
}
