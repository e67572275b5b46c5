package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionJobTest : AppTest() {
    @Test fun startsOnSignInWithoutStoredSession() {
        open()
        see("获取验证码")
        see("服务协议")
    }

    @Test fun restoresStoredSessionOnHall() {
        open("driver01")
        see("待抢单")
        see("漕河泾")
    }
}
