/*
 * Files appeals from the UI, one against a restriction with an attachment and one from an order's
 * detail. The single resulting case is then read back from the server.
 */
package cn.velvivan.driver

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SupportTest : AppTest() {
    /**
     * single() fails the test unless driver01 has exactly one case.
     */
    private fun case() = runBlocking { DriverApi(stub.url).cases(stub.token("driver01"), null, 20) }.single()

    private fun appeal(description: String) {
        type("申诉类别", "误判限制")
        type("申诉说明", description)
        click("提交申诉")
        see(description)
    }

    @Test fun appealsRestrictionAndAttachesFile() {
        open("driver01")
        click("我的")
        click("违规与申诉")
        see("暂无申诉记录")
        see("连续两次未按时到达取货点")
        // The appeal button is found by its sibling that holds the restriction text, which ties
        // the appeal to that restriction.
        compose.onNode(hasText("申诉") and hasAnySibling(hasText("连续两次未按时到达取货点"))).performClick()
        see("关联限制")
        appeal("当日道路封闭，已向调度报备")
        click("上传附件")
        pick(TestDocuments.add("封路通知.pdf", "application/pdf", ByteArray(512) { 2 }))
        see("封路通知.pdf")
        // The case must link restriction r-001 and carry the attached file's name.
        assertEquals(listOf("r-001", "封路通知.pdf"), listOf(case().restrictionId, case().attachmentName))
    }

    @Test fun appealsOrderFromItsDetail() {
        open("driver01")
        click("订单")
        click("上海市长宁区临空经济园区 → 上海市青浦区徐泾会展中心")
        click("订单申诉")
        see("申诉此订单")
        see("o-0901")
        click("申诉此订单")
        appeal("货梯停用，无法按时装货")
        assertEquals("o-0901", case().orderId)
    }
}
