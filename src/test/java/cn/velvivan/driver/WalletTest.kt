/*
 * Withdraws money from the wallet through the UI and checks the balances on the server. This
 * includes a retry after a request that got no answer.
 */
package cn.velvivan.driver

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WalletTest : AppTest() {
    private fun wallet() = runBlocking { DriverApi(stub.url).wallet(stub.token("driver01"), 20, 20) }

    private fun withdraw(amount: String) {
        open("driver01")
        click("钱包")
        see("冻结中 ¥0.00")
        click("提现")
        type("提现金额", amount)
    }

    @Test fun withdrawsTypedAmount() {
        withdraw("50.5")
        see("¥186.00")
        click("确认提现")
        see("提现申请已提交")
        see("冻结中 ¥50.50")
        val wallet = wallet()
        // Typing 50.5 holds 5050 cents and leaves 13550 of the 18600 available.
        assertEquals(listOf(13550L, 5050L), listOf(wallet.availableCents, wallet.heldCents))
        assertEquals(listOf(5050L), wallet.withdrawals.map { it.amountCents })
    }

    @Test fun retriesUnansweredWithdrawalWithItsRequestKey() {
        withdraw("50.5")
        // With the stub paused, the request gets no answer. The app then shows the withdrawal as
        // awaiting a result and keeps its request key.
        stub.pause()
        click("确认提现")
        see("上次申请 ¥50.50 的结果待确认", timeout = 20_000)
        val key = runBlocking { DriverStorage(context).pendingWithdrawal("drv-001") }!!.requestKey
        stub.resume()
        click("重新提交")
        see("提现申请已提交")
        val wallet = wallet()
        assertEquals(5050L, wallet.heldCents)
        // The retry reuses the stored key, so the server records one withdrawal of 5050, not two.
        assertEquals(listOf(5050L to key), wallet.withdrawals.map { it.amountCents to it.requestKey })
    }
}
