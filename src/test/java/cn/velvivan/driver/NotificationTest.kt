/*
 * A notification click received while signed out is held through password sign-in and then opens
 * that order's detail.
 */
package cn.velvivan.driver

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationTest : AppTest() {
    /**
     * Clears the shared click state so it cannot open an order in a later test.
     */
    @After fun clearClick() = DriverPushEvents.clearClicks()

    @Test fun clickWhileSignedOutOpensOrderAfterSignIn() {
        stub = StubServer()
        val extras = """{"n_extras":{"orderId":"o-0901","notificationId":"n1"}}"""
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).setAction(DRIVER_NOTIFICATION_ACTION).putExtra("JMessageExtra", extras))
        click("使用密码登录")
        type("用户名", "driver01")
        type("密码", "velvivan-123")
        click("登录")
        see("订单详情")
        see("B 座货梯上 5 楼")
        // The click is consumed once its order is shown.
        assertNull(DriverPushEvents.clicks.value)
    }
}
