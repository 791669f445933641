/*
 * Robolectric tests that compose HomeScreen with a real LayoutViewModel and LayoutRepository,
 * drive it with simulated remote-control key events and learn which element was selected from the
 * package names passed to onDownloadRequest. They cover when Enter and the arrows act, which
 * element each arrow picks, and where focus starts. One test checks the view model alone: how it
 * orders a served layout, turns relative paths into server URLs, stores the layout and theme, and
 * keeps the old layout when an empty one arrives. Every view model built here is recorded and
 * cleared through onCleared after each test.
 */
package com.pelmelia.launcher

import android.provider.Settings
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.data.storage.LayoutStorage
import com.pelmelia.launcher.ui.screen.HomeScreen
import com.pelmelia.launcher.viewmodel.LayoutViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules of HomeScreen's remote-control handling and of the LayoutViewModel behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class HomeScreenTest {
    /**
     * Package names in the order they were requested; every card's packageName is its id, so these
     * read as element ids.
     */
    private val requested = mutableListOf<String>()
    /**
     * Collected so that clear can call onCleared on each one.
     */
    private val viewModels = mutableListOf<LayoutViewModel>()

    @After
    fun clear() = viewModels.forEach { it.onCleared() }

    /**
     * Cards default to 100x100 APP_CARDs whose download URL points at the stub SERVER.
     */
    private fun card(id: String, x: Int, y: Int, w: Int = 100, h: Int = 100, type: String = "APP_CARD") =
        LayoutElement(id = id, type = type, packageName = id, downloadUrl = "$SERVER/apps/$id.apk", x = x, y = y, width = w, height = h)

    /** A home screen of [layout]; a download request tells which element was selected. */
    private fun home(vararg layout: LayoutElement, theme: LayoutTheme = LayoutTheme()): ComponentActivity {
        Stub.server
        composeFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Built directly rather than through LayoutViewModelFactory, and recorded for clear.
        val viewModel = LayoutViewModel(activity, DEVICE_ID, LayoutRepository(activity)).also { viewModels += it }
        activity.setContent {
            HomeScreen(layout = layout.toList(), config = theme, lifecycleScope = activity.lifecycleScope,
                onDownloadRequest = { packageName, _ -> requested += packageName }, viewModel = viewModel)
        }
        waitUntil(300)
        return activity
    }

    private fun key(activity: ComponentActivity, action: Int, code: Int) {
        // Builds each event from an action and a code, so a test can send a key down without its
        // up, or the reverse.
        activity.dispatchKeyEvent(KeyEvent(action, code))
        waitUntil(50)
    }

    @Test
    fun selectActsOnKeyDownAndArrowsOnKeyUp() {
        val screen = home(card("a", 0, 0), card("b", 200, 0))
        // An up on Enter selects nothing. A down on Enter then selects a, the initial focus. A
        // down on right does not move, so the next Enter selects a again. The up on right moves to
        // b, and Enter selects b: hence a, a, b.
        key(screen, KeyEvent.ACTION_UP, KEYCODE_ENTER)
        assertEquals(emptyList<String>(), requested)
        key(screen, KeyEvent.ACTION_DOWN, KEYCODE_ENTER)
        key(screen, KeyEvent.ACTION_DOWN, KEYCODE_DPAD_RIGHT)
        key(screen, KeyEvent.ACTION_DOWN, KEYCODE_ENTER)
        key(screen, KeyEvent.ACTION_UP, KEYCODE_DPAD_RIGHT)
        key(screen, KeyEvent.ACTION_DOWN, KEYCODE_ENTER)
        assertEquals(listOf("a", "a", "b"), requested)
    }

    @Test
    fun eachArrowLeavesOutWhatStartsPastTheSelectionsMiddle() {
        // Each e overlaps the selection c with its centre ahead of c's, so the nearest-element rule
        // alone would take it; the arrow's own rule leaves it out, and f is taken.
        val cases = mapOf(
            KEYCODE_DPAD_LEFT to listOf(card("c", 100, 0, 200), card("e", 100, 0, 150), card("f", -200, 0)),
            KEYCODE_DPAD_RIGHT to listOf(card("c", 100, 0, 200), card("e", 100, 0, 300), card("f", 400, 0)),
            KEYCODE_DPAD_UP to listOf(card("c", 0, 100, 100, 200), card("e", 0, 100, 100, 150), card("f", 0, -200)),
            KEYCODE_DPAD_DOWN to listOf(card("c", 0, 100, 100, 200), card("e", 0, 100, 100, 300), card("f", 0, 400)),
        )
        for ((arrow, layout) in cases) {
            // c is the first APP_CARD and so gets the initial focus; the arrow moves from c, and
            // Enter records the selected id.
            press(home(*layout.toTypedArray()), arrow, KEYCODE_ENTER)
            // removeLast takes the id just recorded, leaving the list empty for the next case.
            assertEquals("key $arrow", "f", requested.removeLast())
        }
    }

    @Test
    fun focusStartsOnTheConfiguredIdThenTheFirstAppCardThenTheFirstElement() {
        // b gets focus through initialFocusId even though a comes first.
        press(home(card("a", 0, 200), card("b", 200, 200), theme = LayoutTheme(initialFocusId = "b")), KEYCODE_ENTER)
        // An id that is not in the layout falls back to the first APP_CARD, x, passing over the
        // MEDIA_CARD before it.
        press(home(card("m", 0, 0, type = "MEDIA_CARD"), card("x", 0, 200), theme = LayoutTheme(initialFocusId = "ausente")), KEYCODE_ENTER)
        press(home(card("h", 0, 200).copy(visible = false), card("y", 200, 200)), KEYCODE_ENTER) // a hidden card is left out
        assertEquals(listOf("b", "x", "y"), requested)
        // A lone ICON_COMPONENT gets focus as the first element, and Enter on the settings id
        // opens system settings.
        press(home(LayoutElement(id = "settings", type = "ICON_COMPONENT", x = 0, y = 0)), KEYCODE_ENTER)
        assertEquals(Settings.ACTION_SETTINGS, nextStarted()?.action)
    }

    @Test
    fun theViewModelPutsClockAndDateFirstResolvesUrlsAndIgnoresAnEmptyLayout() {
        // Elements are served out of order, with relative paths for the icon and background and an
        // android.resource URI that names another package.
        Stub.serve("""{"layoutId":"vm","config":{"backgroundImageUrl":"/media/background.png"},"apps":[
            {"id":"card","type":"APP_CARD","visible":true,"iconUrl":"/media/slide1.png"},
            {"id":"media","type":"MEDIA_CARD","visible":true,"mediaItems":[
                {"url":"android.resource://outro.pacote/drawable/x","duration":5000,"scaleType":"crop"},
                {"url":"https://cdn.exemplo/y.png","duration":5000,"scaleType":"crop"}]},
            {"id":"date","type":"DATE_COMPONENT","visible":true},
            {"id":"time","type":"TIME_COMPONENT","visible":true}]}""")
        val viewModel = LayoutViewModel(app, DEVICE_ID, LayoutRepository(app)).also { viewModels += it }
        // The push arrives on OkHttp's thread, which sets and stores the layout, then the theme.
        assertTrue(waitUntil { viewModel.theme.value.backgroundImageUrl != null })
        val layout = viewModel.layout.value
        // TIME_COMPONENT and DATE_COMPONENT move to the front, time first; the other elements keep
        // their served order.
        assertEquals(listOf("time", "date", "card", "media"), layout.map { it.id })
        assertEquals("$SERVER/media/slide1.png", layout[2].iconUrl)
        // The android.resource URI is moved to this app's package with its path kept, while the
        // absolute https URL is left as served.
        assertEquals(listOf("android.resource://com.pelmelia.launcher/drawable/x", "https://cdn.exemplo/y.png"), layout[3].mediaItems!!.map { it.url })
        assertEquals("$SERVER/media/background.png", viewModel.theme.value.backgroundImageUrl)
        // What was stored equals what is shown.
        assertEquals(layout, LayoutStorage(app).getLastLayout())

        // An empty apps list must not be applied: two seconds later the earlier layout is still
        // there.
        Stub.serve("""{"layoutId":"vazio","apps":[]}""")
        waitUntil(2_000)
        assertEquals(layout, viewModel.layout.value)
    }
}
