package net.dalrivik.assistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.dalrivik.assistant.stubs.AiStandIn
import net.dalrivik.assistant.stubs.BackEnd
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * What every test shares: the back-end replacement and the AI stand-in on loopback, the app's
 * server settings pointed at them, and the app started as a user starts it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A taller screen keeps buttons clear of the bottom bar; a width qualifier freezes dialogs with text fields.
@Config(qualifiers = "h800dp")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var backEnd: BackEnd
    lateinit var ai: AiStandIn
    lateinit var scenario: ActivityScenario<MainActivity>
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /** Every toast shown: the test clock runs the 2.5 s toast timer faster than a test can look. */
    val toasts = mutableListOf<String>()
    private lateinit var toastWatch: Job

    @Before fun startServers() {
        backEnd = BackEnd().start()
        ai = AiStandIn().start()
        pointAtServers()
        // Library manifests are not merged under Robolectric, so WorkManager gets its test set-up.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // App singletons outlive one test in the same JVM.
        AppState.lowCount.value = 0; AppState.noticeUnread.value = 0; ToastBus.flow.value = null
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        toastWatch = GlobalScope.launch(Dispatchers.Unconfined) { ToastBus.flow.collect { m -> m?.let { synchronized(toasts) { toasts += it.text } } } }
    }

    @After fun stopServers() {
        if (::scenario.isInitialized) scenario.close()
        toastWatch.cancel()
        backEnd.stop(); ai.stop()
    }

    /** The login screen's server panel keeps both addresses here. */
    fun pointAtServers() {
        ctx.getSharedPreferences("assistant", Context.MODE_PRIVATE).edit().putString("base", backEnd.base).putString("aiBase", ai.base).commit()
    }

    /** A session as a past login left it: the app's own login call, its cookie kept by the app's jar. */
    fun loggedIn() {
        PersistCookieJar.bind(ctx); Server.load(ctx)
        runBlocking { Api.api("/login/postLoginForStaff", mapOf("brand" to "", "username" to "staff", "password" to "1234")) }
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    fun waitText(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun waitToast(text: String, timeout: Long = 10_000) =
        compose.waitUntil("toast $text; shown: $toasts", timeout) { synchronized(toasts) { toasts.any { it.startsWith(text) } } }

    fun click(text: String, substring: Boolean = false) {
        waitText(text)
        val node = compose.onAllNodesWithText(text, substring).onLast()
        // Scrolled into view, a button at the foot of a form may still sit under the bottom bar,
        // so the click goes through the node's own click action.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The bottom bar's label is the lowest node with that text (a row's button may read the same). */
    fun openTab(tab: Tab) {
        val id = compose.onAllNodesWithText(tab.label).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }.id
        compose.onNode(SemanticsMatcher("tab ${tab.label}") { it.id == id }).performClick()
    }

    fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]

    /** A picture file as the camera or the gallery would hand it over. */
    fun photo(file: File, color: Int = Color.rgb(200, 90, 40)): File {
        val bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Answers the activity that the app started for a result, as the system would. */
    fun answer(action: String, data: Intent?, before: (Intent) -> Unit = {}) {
        compose.waitForIdle()
        scenario.onActivity { a ->
            val sa = shadowOf(a)
            var req = sa.nextStartedActivityForResult
            while (req != null && req.intent.action != action) req = sa.nextStartedActivityForResult
            before(req!!.intent)
            sa.receiveResult(req.intent, Activity.RESULT_OK, data)
        }
    }

    /** Draws the window as it stands into a PNG. */
    fun screenshot(path: String) = scenario.onActivity { a ->
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
