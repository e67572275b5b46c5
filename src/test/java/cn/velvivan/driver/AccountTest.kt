/*
 * Drives the account screen against the stub as driver01. It previews the sound, switches the
 * new-order sound off and waits until DriverStorage reports it off for drv-001. It then files an
 * account closure with a reason and checks that the screen shows the pending text with the submit
 * button disabled. Finally it reads the closure back from the API to confirm pending status and
 * the typed reason.
 */
package cn.velvivan.driver

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountTest : AppTest() {
    @Test fun turnsHallSoundOffAndRequestsClosureOnce() {
        open("driver01")
        click("我的")
        click("账号与隐私")
        click("试听提示音")
        compose.onNode(isToggleable() and hasAnySibling(hasText("新订单提示音"))).performClick()
        // Polls storage while running the main looper, so the toggle's write finishes before the
        // closure steps begin.
        awaitMain { !DriverStorage(context).wantsHallSound("drv-001") }
        click("提交注销申请")
        type("请填写注销原因", "转行不再跑车")
        click("确认提交")
        see("待审核")
        compose.onNodeWithText("提交注销申请").assertIsNotEnabled()
        val closure = runBlocking { DriverApi(stub.url).accountClosure(stub.token("driver01")) }
        assertEquals(listOf("pending", "转行不再跑车"), listOf(closure?.status, closure?.reason))
    }
}
