/*
 * Drives the order hall through the UI against the stub server: filtering by day and route,
 * claiming an order, and the chime for a new offer. Outcomes are confirmed by reading them back
 * through DriverApi.
 */
package cn.velvivan.driver

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
class HallTest : AppTest() {
    @Test fun filtersNarrowHallAndClaimMovesOrderToDriver() {
        open("driver01")
        see("漕河泾")
        click("明天")
        see("大宁音乐广场")
        gone("漕河泾")
        click("筛选")
        type("路线", "安亭")
        click("应用")
        see("安亭汽车城")
        gone("大宁音乐广场")
        click("抢单")
        see("抢单成功")
        // The claimed order o-1004 must now appear in the server's active list.
        val active = runBlocking { DriverApi(stub.url).orders(stub.token("driver01"), "active") }
        assertTrue(active.any { it.id == "o-1004" })
    }

    @Test fun newOfferSoundsChimeOnceWhileOnline() {
        val chimes = mutableListOf<ShadowMediaPlayer>()
        // Gives every media source a 400 ms length, and records each player created so the chimes
        // can be counted.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> chimes += shadow }
        // The seed's availableInSeconds drops from 120 to 30, so o-1005 reaches the hall within
        // the wait below.
        open("driver01", seed.replace("\"availableInSeconds\": 120", "\"availableInSeconds\": 30"))
        see("漕河泾")
        compose.onNode(isToggleable()).performClick()
        compose.onNode(isToggleable()).assertIsOn()
        val token = stub.token("driver01")
        awaitMain(45_000) { runBlocking { DriverApi(stub.url).hall(token).orders.any { it.id == "o-1005" } } }
        // Reaching the server alone makes no sound. The order must show and chime exactly once
        // after time passes.
        assertEquals(0, chimes.size)
        passTime(15)
        see("五角场")
        awaitMain { chimes.isNotEmpty() }
        assertEquals(ShadowMediaPlayer.State.STARTED, chimes.single().state)
    }
}
