/*
 * Walks orders through the UI: serving an assigned order to completion, and opening an order from
 * a message.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OrdersTest : AppTest() {
    @Test fun progressedOrderLeavesActiveListForHistory() {
        open("driver01", confirmAfter = 1)
        click("订单")
        click("上海市长宁区临空经济园区 → 上海市青浦区徐泾会展中心")
        see("钱经理")
        click("开始服务")
        click("已送达")
        see("等待商家确认完成")
        val token = stub.token("driver01")
        // Waits for the server to mark o-0901 completed before checking that it left the pending
        // list and shows in history.
        awaitMain { runBlocking { DriverApi(stub.url).order(token, "o-0901") }.status == "completed" }
        click("‹")
        click("待服务")
        see("暂无待服务订单")
        click("我的")
        click("历史订单")
        see("长风公园")
        see("临空经济园区")
    }

    @Test fun messageOpensItsOrderAndBackReturnsToMessages() {
        open("driver01")
        click("消息")
        click("商户已确认完成，运费 ¥186.00 已入账")
        see("长风食品")
        click("‹")
        // Back returns to the message list, and the order detail is gone.
        see("接单成功")
        gone("长风食品")
    }
}
