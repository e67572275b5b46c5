package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start: the stub driver API on 127.0.0.1 and MainActivity in Robolectric, pointed at it, as a
 * user opens the app; prints what the first screen shows. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
class AppStart : AppTest() {
    @Test fun start() {
        open()
        gone("正在恢复登录…")
        see("安程司机")
        println("Velvivan driver app, API at ${stub.url}\nFirst screen: ${shown()}")
    }
}
