/*
 * Runs one refresh pass for a target state by calling refreshSection and turning failures into a
 * closed detail or a call to handleFailure. The finally block resets the shared refreshing,
 * refreshRequested and queuedAppend state. It then either starts refresh again or replays one
 * queued append.
 */
package cn.velvivan.driver

import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DriverViewModel.refreshJob(
    showErrors: Boolean,
    target: DriverUiState,
    checkingDetail: Boolean,
    current: DriverSession,
    revision: Int,
    pickupDate: LocalDate,
    quiet: Boolean,
    hallDateChanged: Boolean
) {
    // The loading flag is only shown for visible errors, the Wallet section or a detail check.
    if (showErrors || target.section == DriverSection.Wallet || checkingDetail) {
        mutableUi.update {
            val selectedOrderValid = it.detailVerified && !checkingDetail
            // When the hall date changes, the hall rows, hallLoaded and the Hall page count are
            // all stale, so they are reset together.
            val hallOrders = if (hallDateChanged) emptyList() else it.hall
            val hallReady = it.hallLoaded && !hallDateChanged
            val pages = if (hallDateChanged) it.pages - DriverList.Hall else it.pages
            it.copy(loading = true, error = if (showErrors) null else it.error,
                detailVerified = selectedOrderValid, hall = hallOrders, hallLoaded = hallReady,
                pages = pages)
        }
    }
    try {
        refreshSection(current, revision, target, pickupDate, quiet)
    } catch (caught: Exception) {
        val latest = mutableUi.value
        // A failure counts only if no newer data revision has started and the visible list scope
        // still matches the target.
        val targetStillCurrent = revision == dataRevision && target.sameListScope(latest)
        when {
            caught is CancellationException -> throw caught
            // A 403 or 404 during a detail check closes the order detail and tells the driver.
            session == current && checkingDetail && targetStillCurrent && caught is ApiFailure &&
                caught.status in setOf(403, 404) ->
                mutableUi.update { it.withOrderDetailsClosed(unavailable = true) }
            // A 401 reaches handleFailure even on quiet refreshes, as long as the session is
            // unchanged.
            session == current && (showErrors && targetStillCurrent ||
                caught is ApiFailure && caught.status == 401) ->
                handleFailure(caught)
        }
    } finally {
        refreshing = false
        mutableUi.update { it.copy(loading = false) }
        val latest = mutableUi.value
        // Each pending request is read and cleared before use, so it is acted on at most once.
        val appendRequest = queuedAppend
        queuedAppend = null
        val refreshRequested = refreshRequested
        this.refreshRequested = false
        // An order detail reopened from cache still counts as the refreshed list scope.
        val openedCachedDetail = checkingDetail && latest.detail == null &&
            latest.hasCachedOrderReturn && (
                target.returnToMessages && latest.section == DriverSection.Messages ||
                !target.returnToMessages && latest.section == DriverSection.Orders &&
                    latest.history == target.history)
        // For example, if dataRevision moves from 3 to 4 during this pass, refresh runs again and
        // the queued append is not replayed.
        when {
            session != null && (refreshRequested || session != current || revision != dataRevision ||
                !target.sameListScope(latest) && !openedCachedDetail) -> refresh()
            appendRequest != null && appendRequest.second.sameListScope(latest) ->
                loadMore(appendRequest.first)
        }
    }
}
