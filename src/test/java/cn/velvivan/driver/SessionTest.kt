/*
 * A stored token that the server refuses leads to the sign-in screen and is removed. A valid token
 * lands on the hall.
 */
package cn.velvivan.driver

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest : AppTest() {
    @Test fun aRefusedStoredSessionShowsSignInWithLegalLinks() {
        stub = StubServer()
        // Saved before launch, so start-up finds a token the server will not accept.
        runBlocking { DriverStorage(context).saveToken("expired") }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        see("获取验证码")
        compose.onNodeWithText("隐私政策").assertIsEnabled()
        assertNull(runBlocking { DriverStorage(context).token() })
    }

    @Test fun restoresStoredSessionOnHall() {
        open("driver01")
        see("待抢单")
        see("漕河泾")
    }
}
