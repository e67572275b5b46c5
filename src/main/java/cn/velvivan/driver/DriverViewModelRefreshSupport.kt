/*
 * Refreshes the appeal-related lists. Cases are always fetched, while restrictions and orders are
 * fetched only when no order id is given. The results and their page counts are stored only if the
 * refresh is still current.
 */
package cn.velvivan.driver

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.refreshSupportStep(
    orderId: String?,
    token: String,
    current: DriverSession,
    revision: Int,
    target: DriverUiState
) {
    // The requests run in parallel inside coroutineScope, so a failure in one of them cancels the
    // others and propagates.
    val (cases, restrictions, appealOrders) = coroutineScope {
        Triple(
            async { api.cases(token, orderId, driverPageSize) },
            if (orderId == null) async {
                api.restrictions(token, driverPageSize)
            } else null,
            if (orderId == null) async {
                api.orders(token, limit = driverPageSize)
            } else null
        )
    }.let { jobs ->
        Triple(jobs.first.await(), jobs.second?.await().orEmpty(), jobs.third?.await().orEmpty())
    }
    if (isRefreshSectionStillCurrent(current, revision, target)) {
        mutableUi.update {
            it.withPage(DriverList.Cases, cases.size)
                .withPage(DriverList.Restrictions, restrictions.size)
                .withPage(DriverList.AppealOrders, appealOrders.size)
                .copy(appealOrders = appealOrders, restrictions = restrictions, cases = cases)
        }
    }
}
