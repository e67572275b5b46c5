/*
 * Exercises each sign-in path: a password with one refused attempt, an SMS code for a known phone,
 * SMS registration of an unknown phone, and demo buttons fed by a device file.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest : AppTest() {
    @Test fun passwordSignInShowsRefusalThenLandsOnHall() {
        open()
        click("使用密码登录")
        type("用户名 / 手机号 / 邮箱", "driver01")
        type("密码", "wrong-password")
        click("登录")
        see("账号或密码错误。")
        type("密码", "velvivan-123")
        click("登录")
        see("漕河泾")
    }

    @Test fun smsSignsInKnownPhone() {
        open()
        type("手机号", "13800000001")
        click("获取验证码")
        see("秒后重发")
        // The code is taken from the stub for that phone number.
        type("验证码", stub.smsCode("13800000001"))
        click("登录 / 注册")
        see("漕河泾")
    }

    @Test fun smsRegistersUnknownPhoneWithNameAndAgreement() {
        open()
        type("手机号", "13900009999")
        click("获取验证码")
        see("秒后重发")
        type("验证码", stub.smsCode("13900009999"))
        click("登录 / 注册")
        see("该手机号尚未注册")
        type("姓名或称呼", "钱新司机")
        click("我已阅读并同意服务协议及隐私政策")
        click("注册并登录")
        // A new registration lands on a notice that review must finish before claiming orders. The
        // server must hold the typed name.
        see("完成司机资料审核后才能抢单")
        val user = runBlocking { DriverApi(stub.url).me(DriverStorage(context).token()!!) }
        assertEquals("钱新司机", user.displayName)
    }

    @Test fun demoButtonsSignInWithDeviceAccounts() {
        // Written to the app's files directory before start. The VIP button must sign in the
        // account showing 李海峰, and the plain button the one showing 王建国.
        context.filesDir.resolve("velvivan-device-demo.json").writeText(
            """{"driver": {"account": "driver01", "password": "velvivan-123"}, "vip-driver": {"account": "vip01", "password": "velvivan-123"}}""",
        )
        open()
        click("进入 VIP 演示")
        click("我的")
        see("李海峰")
        click("退出登录")
        click("进入演示")
        click("我的")
        see("王建国")
    }
}
