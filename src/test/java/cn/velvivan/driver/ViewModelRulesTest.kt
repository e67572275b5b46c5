/*
 * Tests DriverViewModel and DriverUiState rules: when refresh failures are reported or dropped,
 * how loading more pages appends, and which orders remain when a detail closes. The after-hook
 * closes stub after every test, so each test must create one.
 */
package cn.velvivan.driver

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ViewModelRulesTest {
    private lateinit var stub: StubServer
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun signedIn(seedText: String? = null): DriverViewModel {
        stub = StubServer(seedText)
        runBlocking { DriverStorage(app).saveToken(stub.token("driver01")) }
        // Hands back the model only after its first hall load and refresh have ended, so each test
        // starts settled.
        return DriverViewModel(app).also { model -> awaitMain { model.ui.value.hallLoaded && !model.refreshing } }
    }

    @After fun stop() = stub.close()

    @Test fun failedRefreshes() {
        val model = signedIn()
        model.selectSection(DriverSection.Orders)
        awaitMain { !model.refreshing && model.ui.value.orders.isNotEmpty() }
        val missing = model.ui.value.orders.first().copy(id = "o-missing")
        // Opening an order the server lacks leaves no detail and sets the can't-view error.
        model.openOrder(missing)
        awaitMain { model.ui.value.error != null }
        assertNull(model.ui.value.detail)
        assertEquals("当前无法查看该订单。", model.ui.value.error)
        // Forces the missing order back in as the detail, so the pass below has an unknown order
        // to reload and fails.
        model.mutableUi.update { it.copy(detail = missing, error = null) }
        val session = checkNotNull(model.session)
        // Runs one refresh pass directly with a chosen data revision, so its effect on error can
        // be checked right away.
        suspend fun pass(revision: Int) =
            model.refreshJob(true, model.ui.value, false, session, revision, LocalDate.now(serviceTimeZone), false, false)
        runBlocking { pass(model.dataRevision) }
        val failure = checkNotNull(model.ui.value.error)
        // A failure of a pass that a newer data revision replaced is dropped (the refresh that
        // follows it may close the missing order).
        model.mutableUi.update { it.copy(error = null) }
        // A revision one behind the model's counts as replaced, so its failure must not reappear.
        runBlocking { pass(model.dataRevision - 1) }
        assertNotEquals(failure, model.ui.value.error)
        // A cancelled pass is no failure.
        model.mutableUi.update { it.copy(detail = null, error = null) }
        // Pausing holds the request open. UNDISPATCHED starts the pass at once, so it is inside
        // the request when cancelled, and the cancellation must leave no error.
        stub.pause()
        runBlocking {
            launch(start = CoroutineStart.UNDISPATCHED) { pass(model.dataRevision) }.cancel()
            stub.resume()
        }
        assertNull(model.ui.value.error)
        // Ending the session on the server makes the next refresh be refused. The model then drops
        // the user, shows the expired-session message and clears the stored token.
        runBlocking { DriverApi(stub.url).logout(session.token) }
        model.refresh()
        awaitMain { model.ui.value.user == null }
        assertEquals("登录已失效，请重新登录。", model.ui.value.error)
        assertNull(runBlocking { DriverStorage(app).token() })
    }

    @Test fun loadMoreAppendsTheNextPageAfterItsOffset() {
        val seedJson = JSONObject(seed)
        val orders = seedJson.getJSONArray("orders")
        // Adds 22 copies of the first seed order with new ids. The asserts show the hall then
        // holds 26 orders: a first page of 20 with more to come.
        repeat(22) { orders.put(JSONObject(orders.getJSONObject(0).toString()).put("id", "o-extra-$it")) }
        val model = signedIn(seedJson.toString())
        val firstPage = model.ui.value.hall.map { it.id }
        assertEquals(DriverPage(20, true), model.ui.value.page(DriverList.Hall))
        model.loadMore(DriverList.Hall)
        awaitMain { model.ui.value.page(DriverList.Hall).offset > 20 }
        // The next page adds 6, so the offset reaches 26 with nothing more. The first 20 ids keep
        // their places and no id repeats.
        assertEquals(DriverPage(26, false), model.ui.value.page(DriverList.Hall))
        assertEquals(firstPage, model.ui.value.hall.take(20).map { it.id })
        assertEquals(26, model.ui.value.hall.map { it.id }.toSet().size)
    }

    @Test fun closingADetailKeepsOnlyOrdersThatStillFitTheirList() {
        // The state below is built by hand. The stub exists only so the after-hook has one to
        // close.
        stub = StubServer()
        val assigned = Order("o1", "assigned", true, null, "van", "a", "b", "t", 1, null, null, null, null, 1, null)
        val open = DriverUiState(section = DriverSection.Orders, orders = listOf(assigned), pages = mapOf(DriverList.Orders to DriverPage(1, false)))
        val done = assigned.copy(status = "completed")
        // A verified detail that is now completed no longer fits the orders list. It is removed,
        // and the list offset drops from 1 to 0.
        val left = open.copy(detail = done, detailVerified = true).withOrderDetailsClosed()
        assertEquals(emptyList<Order>(), left.orders)
        assertEquals(0, left.page(DriverList.Orders).offset)
        // Without detailVerified the list is left unchanged.
        assertEquals(listOf(assigned), open.copy(detail = done).withOrderDetailsClosed().orders)
        val started = assigned.copy(status = "in_service")
        // A verified in_service order still fits and replaces the assigned copy.
        assertEquals(listOf(started), open.copy(detail = started, detailVerified = true).withOrderDetailsClosed().orders)
        val fromMessages = open.copy(detail = done, detailVerified = true, returnToMessages = true).withOrderDetailsClosed()
        // When returning to messages, the section switches back and the list stays as it was.
        assertEquals(DriverSection.Messages to listOf(assigned), fromMessages.section to fromMessages.orders)
        // unavailable = true removes the order even when unverified.
        assertTrue(open.copy(detail = assigned).withOrderDetailsClosed(unavailable = true).orders.isEmpty())
        assertFalse(open.copy(detail = assigned).withOrderDetailsClosed().detailVerified)
    }
}
