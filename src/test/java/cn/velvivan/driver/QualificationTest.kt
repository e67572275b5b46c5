/*
 * A new driver uploads a requested document and submits a van with a plate and an expiry date. The
 * test then checks that the server holds those three values.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QualificationTest : AppTest() {
    @Test fun uploadsRequestedDocumentAndSubmitsVehicle() {
        open("newdriver")
        click("我的")
        click("司机资料")
        see("需上传的材料")
        click("上传")
        // The document is registered with a name, a type and 2048 bytes, and its name must then
        // appear on screen.
        pick(TestDocuments.add("驾驶证 正面.jpg", "image/jpeg", ByteArray(2048) { 1 }))
        see("驾驶证 正面.jpg")
        click("厢式货车")
        type("车牌号", "沪C·12345")
        type("证件有效期至", "2030-01-31")
        click("提交审核")
        see("审核中")
        val qualification = runBlocking { DriverApi(stub.url).qualification(stub.token("newdriver")) }
        assertEquals(listOf("van", "沪C·12345", "2030-01-31"), listOf(qualification.vehicleId, qualification.plateNumber, qualification.expiresOn))
    }
}
