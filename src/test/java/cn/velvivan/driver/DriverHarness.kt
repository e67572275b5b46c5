package cn.velvivan.driver

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the stub driver API (stubs/driver-api.js) on 127.0.0.1 and points the app at it. */
class StubServer(seed: String? = null, confirmAfter: Int = 30) : AutoCloseable {
    private val process: Process
    val url: String
    val log = StringBuffer()

    init {
        val args = mutableListOf("node", "stubs/driver-api.js", "--port", "0", "--confirm-after", "$confirmAfter")
        if (seed != null) args += listOf("--seed", File.createTempFile("seed", ".json").apply { writeText(seed); deleteOnExit() }.path)
        process = ProcessBuilder(args).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine()
        thread(isDaemon = true) { reader.forEachLine { log.appendLine(it) } }
        System.setProperty("velvivan.api.baseUrl", url)
        AndroidKeyStoreStandIn.install()
    }

    /** The last SMS code that the stub, as the SMS gateway, sent to [phone]. */
    fun smsCode(phone: String): String {
        repeat(100) {
            Regex("SMS to $phone: \\D*(\\d{6})").findAll(log).lastOrNull()?.let { return it.groupValues[1] }
            Thread.sleep(50)
        }
        error("no SMS to $phone")
    }

    /** Signs [account] in at the stub and returns its token. */
    fun token(account: String): String = runBlocking { DriverApi(url).login(account, "velvivan-123").token }

    fun pause() = signal("STOP")

    fun resume() = signal("CONT")

    private fun signal(name: String) = ProcessBuilder("kill", "-$name", "${process.pid()}").start().waitFor()

    override fun close() = process.destroy()
}

/** The stub's own seed, for tests that change a part of it. */
val seed: String get() = File("stubs/seed.json").readText()

/** Serves test documents to the app's content resolver, as a document picker's provider does. */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = documents[uri.lastPathSegment]?.second
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { documents[uri.lastPathSegment]?.let { addRow(arrayOf(it.first)) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("document", null).apply { writeBytes(documents.getValue(uri.lastPathSegment!!).third) },
        ParcelFileDescriptor.MODE_READ_ONLY,
    )
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0

    companion object {
        private val documents = mutableMapOf<String, Triple<String, String, ByteArray>>()

        /** A content uri for a document with this display name, type and content. */
        fun add(name: String, mime: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(TestDocuments::class.java, "documents")
            val id = "doc${documents.size}"
            documents[id] = Triple(name, mime, bytes)
            return Uri.parse("content://documents/$id")
        }
    }
}

/** Waits, running the main looper, until [done]; real threads (the API calls) go on meanwhile. */
fun awaitMain(timeout: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeout
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app's screen tests: MainActivity against the stub, read through the semantics tree. */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the stub, stores [account]'s session if given, and opens the app. */
    fun open(account: String? = null, seedText: String? = null, confirmAfter: Int = 30) {
        stub = StubServer(seedText, confirmAfter)
        if (account != null) runBlocking { DriverStorage(context).saveToken(stub.token(account)) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun found(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] shows, scrolling the lists to it. */
    fun see(text: String, timeout: Long = 20_000) {
        val end = System.currentTimeMillis() + timeout
        while (!found(text)) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) } }
            if (found(text)) return
            if (System.currentTimeMillis() > end) throw AssertionError("no \"$text\" in: " + shown())
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    fun gone(text: String) = compose.waitUntil(10_000) { !found(text) }

    /** Every text the screen shows, in order. */
    fun shown(): String = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .joinToString(" | ") { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).joinToString()
        }

    /** Clicks the first node whose whole text is [text]. */
    fun click(text: String) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) {
        see(label)
        compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(text)
    }

    /** Answers the document picker that the app opened with [uri]. */
    fun pick(uri: Uri) = scenario.onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Lets the main looper's clock run on, as time passes for the app. */
    fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After fun stopStub() {
        if (::scenario.isInitialized) scenario.close()
        if (::stub.isInitialized) stub.close()
    }
}
