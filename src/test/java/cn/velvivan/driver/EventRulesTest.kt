/*
 * Checks pure rules without a server: parsing demo accounts, parsing and consuming push clicks,
 * picking new hall offers, and reading money text as cents. Each case uses literal inputs, so the
 * tests also serve as examples of each rule's edges.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventRulesTest {
    @Test fun deviceDemoAccountsKeepOnlyValidEntries() {
        // The driver account is trimmed to d1, but its password keeps its spaces. The vip-driver
        // entry is dropped because its password is a number.
        val accounts = parseDeviceDemoAccounts("""{"driver":{"account":" d1 ","password":" p "},"vip-driver":{"account":"v1","password":7}}""")
        assertEquals(DeviceDemoAccounts(DeviceDemoAccount("d1", " p ")), accounts)
        // Malformed JSON gives empty accounts instead of throwing.
        assertEquals(DeviceDemoAccounts(), parseDeviceDemoAccounts("{not json"))
    }

    @Test fun notificationClickReadsEachPayloadFormAndIgnoresBadIds() {
        // clicks is shared object state, so it is cleared first to keep earlier tests out.
        DriverPushEvents.clearClicks()
        assertTrue(DriverPushEvents.notifyClick("""{"n_extras":{"orderId":" o1 ","notificationId":"n1"}}"""))
        assertEquals(OrderNotification("o1", "n1"), DriverPushEvents.clicks.value)
        // n_extras may also be a JSON string that holds the object.
        assertTrue(DriverPushEvents.notifyClick("""{"n_extras":"{\"orderId\":\"o2\",\"notificationId\":\"n2\"}"}"""))
        assertEquals(OrderNotification("o2", "n2"), DriverPushEvents.clicks.value)
        assertTrue(DriverPushEvents.notifyClick("""{"orderId":"o3","notificationId":"n3"}"""))
        // A blank id or a 129-character id is refused, and the last accepted click (o3) stays.
        assertFalse(DriverPushEvents.notifyClick("""{"orderId":"  ","notificationId":"n4"}"""))
        assertFalse(DriverPushEvents.notifyClick("""{"orderId":"${"x".repeat(129)}","notificationId":"n5"}"""))
        assertEquals(OrderNotification("o3", "n3"), DriverPushEvents.clicks.value)
        // Consuming a click that is not the current one returns false and leaves o3 in place.
        assertFalse(DriverPushEvents.consumeClick(OrderNotification("o2", "n2")))
        assertTrue(DriverPushEvents.consumeClick(OrderNotification("o3", "n3")))
        assertNull(DriverPushEvents.clicks.value)
    }

    @Test fun newOffersAreThoseUnseenAndAvailableSinceTheLastLook() {
        fun order(id: String, availableAt: String?) = Order(id, "open", null, null, "van", "a", "b", "2026-12-17T02:00:00Z", 1, null, null, null, null, 1, null, availableAt)
        val before = HallSnapshot(listOf(order("o1", null)), Instant.parse("2026-12-16T08:00:00Z"))
        val now = HallSnapshot(
            listOf(order("o1", null), order("o2", "2026-12-16T08:00:05Z"), order("o3", "2026-12-16T07:00:00Z"), order("o4", null)),
            Instant.parse("2026-12-16T08:00:15Z"),
        )
        // Only o2 counts: it was unseen and became available at 08:00:05, between the two looks.
        // o1 was seen before, o3 became available at 07:00, and o4 has no time.
        assertEquals(listOf("o2"), now.newOffersAfter(before).map { it.id })
        // Without an earlier look, or when comparing backwards in time, nothing is new.
        assertEquals(emptyList<Order>(), now.newOffersAfter(null))
        assertEquals(emptyList<Order>(), before.newOffersAfter(now))
    }

    @Test fun centsParseTwoDecimalsAtMost() {
        // Spaces are trimmed and one decimal means tens of cents: 12.5 gives 1250.
        assertEquals(1250L, parseCents(" 12.5 "))
        assertEquals(5L, parseCents("0.05"))
        listOf("", "-1", "1.234", "1e3", "99999999999999999999").forEach { assertNull(it, parseCents(it)) }
    }
}
