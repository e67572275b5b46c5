/*
 * Shares push registration ids and notification clicks as state flows, each keeping only its
 * latest value. register ignores blank ids. notifyClick turns click extras into an
 * OrderNotification, or returns false and leaves the current value as it is. consumeClick clears a
 * click only if the flow still equals that notification, so a newer click that arrives first is
 * kept for its own consumer.
 */
package cn.velvivan.driver

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object DriverPushEvents {
    private val mutableRegistrations = MutableStateFlow<String?>(null)
    val registrations: StateFlow<String?> = mutableRegistrations.asStateFlow()
    private val mutableClicks = MutableStateFlow<OrderNotification?>(null)
    val clicks: StateFlow<OrderNotification?> = mutableClicks.asStateFlow()

    fun register(registrationId: String) {
        if (registrationId.isNotBlank()) mutableRegistrations.value = registrationId
    }

    fun notifyClick(extras: String?): Boolean {
        val root = pushJson(extras) ?: return false
        // n_extras may be a nested object or a JSON string; if it is neither, orderId and
        // notificationId are read from the root object itself.
        val payload = root.optJSONObject("n_extras") ?: pushJson(root.optionalString("n_extras")) ?: root
        val orderId = payload.optionalString("orderId")
            ?.trim()
            ?.takeIf { it.length in 1..128 }
            ?: return false
        val notificationId = payload.optionalString("notificationId")
            ?.trim()
            ?.takeIf { it.length in 1..128 }
            ?: return false
        mutableClicks.value = OrderNotification(orderId, notificationId)
        return true
    }

    fun consumeClick(notification: OrderNotification): Boolean =
        mutableClicks.compareAndSet(notification, null)

    fun clearClicks() {
        mutableClicks.value = null
    }
}
