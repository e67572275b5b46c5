/*
 * Checks DriverStorage directly against the app's preferences. The session token is not kept as
 * given, and a damaged value is deleted when read. Request keys last until cleared. New hall
 * orders are remembered per driver. AndroidKeyStoreStandIn is installed before each test so the
 * key code can run.
 */
package cn.velvivan.driver

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StorageRulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val storage get() = DriverStorage(context)

    @Before fun keyStore() = AndroidKeyStoreStandIn.install()

    @Test fun tokenIsReadBackAndADamagedOneIsDropped() = runBlocking {
        storage.saveToken("secret-token")
        // The raw stored value must differ from the token.
        assertNotEquals("secret-token", context.getSharedPreferences("velvivan_driver", 0).getString("session", null))
        assertEquals("secret-token", storage.token())
        // A value of the stored shape that does not decode reads as null, and the read also
        // removes it.
        context.getSharedPreferences("velvivan_driver", 0).edit().putString("session", "AAAA:BBBB").commit()
        assertNull(storage.token())
        assertFalse(context.getSharedPreferences("velvivan_driver", 0).contains("session"))
    }

    @Test fun requestKeyStaysUntilClearedAndNamesThePendingWithdrawal() = runBlocking {
        // The same driver and action give the same key each time. A withdraw:5050 key makes
        // pendingWithdrawal report 5050 cents with that key, and a different driver has nothing
        // pending.
        val key = storage.requestKey("d1", "withdraw:5050")
        assertEquals(key, storage.requestKey("d1", "withdraw:5050"))
        assertEquals(PendingWithdrawal(5050, key), storage.pendingWithdrawal("d1"))
        assertNull(storage.pendingWithdrawal("d2"))
        // After clearing, nothing is pending and the next request gets a fresh key.
        storage.clearRequest("d1", "withdraw:5050")
        assertNull(storage.pendingWithdrawal("d1"))
        assertNotEquals(key, storage.requestKey("d1", "withdraw:5050"))
    }

    @Test fun aNewHallOrderSoundsOnceAndAPastPickupNever() = runBlocking {
        val now = Instant.parse("2026-12-16T08:00:00Z")
        fun order(id: String, pickupAt: String) = Order(id, "open", null, null, "van", "a", "b", pickupAt, 1, null, null, null, null, 1, null)
        // First sight of o1, with its pickup ahead, sounds. Seeing o1 again does not. o2's 07:00
        // pickup is before now, so it never sounds. d2 has its own memory, so o1 is new for it.
        assertTrue(storage.rememberNewHallOrders("d1", listOf(order("o1", "2026-12-16T10:00:00Z")), now))
        assertFalse(storage.rememberNewHallOrders("d1", listOf(order("o1", "2026-12-16T10:00:00Z")), now))
        assertFalse(storage.rememberNewHallOrders("d1", listOf(order("o2", "2026-12-16T07:00:00Z")), now))
        assertTrue(storage.rememberNewHallOrders("d2", listOf(order("o1", "2026-12-16T10:00:00Z")), now))
    }
}
