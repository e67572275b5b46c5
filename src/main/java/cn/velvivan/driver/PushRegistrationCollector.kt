/*
 * Forwards each non-null push registration from a flow to synchronizePush on the view model; null
 * values are skipped.
 */
package cn.velvivan.driver

import kotlinx.coroutines.flow.FlowCollector

internal class PushRegistrationCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) viewModel.synchronizePush(value)
    }
}
