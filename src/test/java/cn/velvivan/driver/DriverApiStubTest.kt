/*
 * Calls DriverApi directly against a fresh stub server for each test, with no UI involved. It
 * checks that a refused request surfaces as ApiFailure carrying status, code and message. It
 * checks that the hall's first page carries an observedAt time while later pages carry none and
 * repeat no orders. It checks that an upload of exactly five megabytes is accepted, while a GIF, a
 * file one byte over and an empty file each throw DocumentFailure.
 */
package cn.velvivan.driver

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DriverApiStubTest {
    private val stub = StubServer()
    private val api = DriverApi(stub.url)

    /**
     * Each test starts its own stub process, and close destroys it after the test.
     */
    @After fun stop() = stub.close()

    @Test fun aRefusalCarriesStatusCodeAndMessage() {
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { api.order(stub.token("driver01"), "o-1001") } }
        assertEquals(404, failure.status)
        assertEquals("order_not_found", failure.code)
        assertNotNull(failure.responseMessage)
    }

    @Test fun hallAnswersASnapshotFirstAndBareArraysAfter() = runBlocking {
        val token = stub.token("driver01")
        val first = api.hall(token, limit = 2)
        assertEquals(2, first.orders.size)
        assertNotNull(first.observedAt)
        val next = api.hall(token, limit = 2, offset = 2)
        assertNull(next.observedAt)
        assertTrue(next.orders.none { it in first.orders })
    }

    @Test fun anUploadArrivesWholeUpToFiveMegabytesAndRefusalsComeFirst() = runBlocking {
        val token = stub.token("newdriver")
        val resolver = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        // The content is 5 * 1024 * 1024 bytes, exactly the limit. The returned qualification must
        // list this file as its single document.
        val full = TestDocuments.add("驾驶证 副本.pdf", "application/pdf", ByteArray(5 * 1024 * 1024) { 7 })
        assertEquals(QualificationDocument("license", "驾驶证 副本.pdf"), api.uploadQualification(token, "license", full, resolver).documents.single())
        listOf(
            TestDocuments.add("a.gif", "image/gif", ByteArray(10)),
            TestDocuments.add("b.png", "image/png", ByteArray(5 * 1024 * 1024 + 1)),
            TestDocuments.add("c.jpg", "image/jpeg", ByteArray(0)),
        ).forEach { uri -> assertThrows(DocumentFailure::class.java) { runBlocking { api.uploadQualification(token, "vehicle", uri, resolver) } } }
        // After the three refusals the vehicle document is still requested, so none of them
        // counted as an upload for that kind.
        assertEquals(listOf("vehicle"), api.qualification(token).requestedDocuments)
    }
}
