/*
 * Covers the profile section: VIP status, buying a plan, requesting a refund and signing out.
 * Results are confirmed on the server through DriverApi and in DriverStorage.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest : AppTest() {
    @Test fun showsVipPlansAndRequestsRefundOfPaidPayment() {
        // A paid one-month payment, started 3 days ago with 27 days left, is spliced into the seed
        // after its demo flag, so VIP opens as active.
        val payment = """"payments": [{ "id": "pay-001", "planId": "vip-month", "priceCents": 3000, "durationDays": 30, "status": "paid",
            "createdInDays": -3, "confirmedInDays": -3, "startsInDays": -3, "expiresInDays": 27 }],"""
        open("vip01", seed.replace(""""demo": true,""", """"demo": true, $payment"""))
        click("我的")
        see("李海峰")
        see("证件将在 20 天后到期")
        see("VIP 生效中")
        see("90 天 · ¥80.00")
        click("购买")
        see("套餐已更新")
        click("知道了")
        click("付款记录")
        see("已支付")
        click("申请退款")
        type("退款原因", "重复购买")
        click("提交申请")
        see("退款待审核")
        // The refund must reach the server as pending, with the reason that was typed.
        val refund = runBlocking { DriverApi(stub.url).vip(stub.token("vip01"), 20) }.payments.single().refund
        assertEquals(listOf("pending", "重复购买"), listOf(refund?.status, refund?.reason))
    }

    @Test fun signsOutAndEndsSession() {
        open("driver01")
        // The token is read before sign-out. The server must then refuse it with 401, and storage
        // must no longer hold it.
        val token = runBlocking { DriverStorage(context).token() }!!
        click("我的")
        click("退出登录")
        see("获取验证码")
        val refused = runCatching { runBlocking { DriverApi(stub.url).me(token) } }.exceptionOrNull() as ApiFailure
        assertEquals(401, refused.status)
        assertNull(runBlocking { DriverStorage(context).token() })
    }
}
