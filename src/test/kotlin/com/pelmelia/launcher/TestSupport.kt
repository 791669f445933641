package com.pelmelia.launcher

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntSize
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.pelmelia.launcher.data.model.LayoutResponse
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.data.storage.LayoutStorage
import java.io.File
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import stubs.LayoutStubServer

const val DEVICE_ID = "DEVICE_ID_PLACEHOLDER"
val SERVER: String = System.getProperty("launcher.server")
val DEMO_LAYOUT: String = File("stubs/layout.json").readText()

/** The stand-in layout server of stubs/, on the port that the launcher.server setting names. */
object Stub {
    private val layoutFile = File.createTempFile("layout", ".json").apply { deleteOnExit(); writeText(DEMO_LAYOUT) }
    private var running: LayoutStubServer? = null
    val server: LayoutStubServer
        get() = running ?: LayoutStubServer(layoutFile, staticDir = File("stubs/static"))
            .start(URI(SERVER).port).also { running = it }

    /** Serves [json] as the layout, in one step (written beside the file, then moved over it), and waits until the server has taken it. */
    fun serve(json: String) {
        val revision = server.revision
        val next = File(layoutFile.path + ".next").apply { writeText(json) }
        Files.move(next.toPath(), layoutFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        val end = System.currentTimeMillis() + 5_000
        while (server.revision == revision && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** Runs [block] while the server is down. */
    fun <T> down(block: () -> T): T {
        running?.stop()
        running = null
        try { return block() } finally { server }
    }
}

val app: Context get() = RuntimeEnvironment.getApplication()

/** Puts the layout that the server serves in LayoutStorage, as if an earlier run had shown it. */
fun storeServedLayout(json: String = DEMO_LAYOUT) {
    Stub.serve(json)
    val served = Gson().fromJson(URL("$SERVER/layout?deviceId=$DEVICE_ID").readText(), LayoutResponse::class.java)
    LayoutStorage(app).saveLayout(served.apps)
    LayoutStorage(app).saveTheme(served.config)
}

/**
 * Frames run only as the clock moves (waitUntil), since the selection pulses for ever. Compose's main
 * dispatcher lives on from test to test, and Robolectric drops the callbacks that it waits for between
 * tests: it is told that none is pending.
 */
fun composeFrames() {
    ShadowChoreographer.setPaused(true)
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
}

/**
 * Each test has a new data folder: the repository singleton and FileProvider's cached roots of an
 * earlier test are dropped, as a new process would not have them.
 */
fun newProcess() {
    LayoutRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Starts the launcher the host's way. */
fun startLauncher(): ActivityController<MainActivity> {
    Stub.server
    composeFrames()
    newProcess()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper, its clock moving with real time, until [done] holds or [ms] have passed. */
fun waitUntil(ms: Long = 20_000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    var last = System.currentTimeMillis() - 20
    while (System.currentTimeMillis() < end) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last).coerceIn(20, 100)))
        last = now
        if (done()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** Installs [packageName] with a launcher activity. */
fun installApp(packageName: String) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply { this.packageName = packageName })
    val activity = ComponentName(packageName, "$packageName.Main")
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Presses and releases a key of the remote control. */
fun press(activity: Activity, vararg keyCodes: Int) = keyCodes.forEach { code ->
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    waitUntil(100)
}

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

private fun rootNode(root: View): SemanticsNode? {
    fun find(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(root)?.semanticsOwner?.unmergedRootSemanticsNode
}

private fun nodes(root: View): List<SemanticsNode> {
    val all = mutableListOf<SemanticsNode>()
    fun walk(n: SemanticsNode) { all += n; n.children.forEach { walk(it) } }
    rootNode(root)?.let { walk(it) }
    return all
}

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

/** The texts and content descriptions on the screen of [activity] (or under the view [root]). */
fun screenTexts(activity: Activity, root: View = activity.window.decorView): List<String> =
    nodes(root).flatMap { it.texts() }

/** The size in pixels of the element that shows [label]. */
fun sizeOf(activity: Activity, label: String): IntSize = nodes(activity.window.decorView).first { label in it.texts() }.size

/** Clicks the clickable element that shows [label]. */
fun click(root: View, label: String) {
    val node = nodes(root).first { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null && (n.texts() + n.children.flatMap { it.texts() }).contains(label)
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    waitUntil(100)
}

/** The colours of the background modifiers on the screen (needs isDebugInspectorInfoEnabled). */
fun backgroundColors(activity: Activity): List<Any?> = nodes(activity.window.decorView).flatMap { n ->
    n.layoutInfo.getModifierInfo().mapNotNull { (it.modifier as? InspectableValue)?.takeIf { v -> v.nameFallback == "background" }?.valueOverride }
}
