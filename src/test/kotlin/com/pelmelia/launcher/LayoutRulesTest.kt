/*
 * Robolectric tests on a 1920x1080 mdpi screen of LayoutEngine's scaling and safe area,
 * LayoutManager's default layout, NavigationHelper's choice of the next element, LayoutCache's
 * 24-hour expiry and revision checks, and LayoutStorage's saved layout and theme. LayoutEngine is
 * set up with initialize before its scale and bounds are read. The expected numbers are derived
 * from the screen size and the reference width of 1280.
 */
package com.pelmelia.launcher

import com.pelmelia.launcher.config.LayoutConfig
import com.pelmelia.launcher.data.cache.LayoutCache
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutResponse
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.data.storage.LayoutStorage
import com.pelmelia.launcher.ui.screen.NavigationHelper
import com.pelmelia.launcher.ui.screen.NavigationHelper.NavigationDirection.DOWN
import com.pelmelia.launcher.ui.screen.NavigationHelper.NavigationDirection.LEFT
import com.pelmelia.launcher.ui.screen.NavigationHelper.NavigationDirection.RIGHT
import com.pelmelia.launcher.util.LayoutEngine
import com.pelmelia.launcher.util.LayoutManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Layout maths and defaults (JOBS 16), and the rules of navigation, the cache and the storage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class LayoutRulesTest {
    /**
     * Builds an APP_CARD at x and y, 100x100 unless a size is given.
     */
    private fun el(id: String, x: Int, y: Int, w: Int = 100, h: Int = 100) =
        LayoutElement(id = id, type = "APP_CARD", x = x, y = y, width = w, height = h)

    @Test
    fun layoutMathsAndDefaults() {
        LayoutEngine.initialize(app.resources) // a 1920 px screen scales the 1280 reference by 1.5,
        LayoutEngine.setSafeAreaPercent(10) // and by 1.35 into the 1728 px between the margins
        assertEquals(1.35f, LayoutEngine.scale)
        // toScreenX(0) is the 96 px left margin, and 1280 reference units scale by 1.35 to 1728
        // px, so the row ends at 96 + 1728 = 1824.
        assertEquals(1824f, LayoutEngine.toScreenX(0) + LayoutEngine.toScreenWidth(1280), 0.01f)
        assertEquals(LayoutEngine.SafeAreaBounds(96f, 54f, 1824f, 1026f), LayoutEngine.getSafeAreaBounds())
        val node = LayoutEngine.calculateRenderNodes(listOf(LayoutElement(id = "a", type = "APP_CARD")),
            { it.x }, { it.y }, { it.width }, { it.height }, { it.id }, { it.type }).single()
        // A bare element sits at reference (0, 0), so its screen origin is the margin corner (96,
        // 54), and 100 × 1.35 = 135.
        assertEquals(listOf(96f, 54f, 135f, 135f), listOf(node.x, node.y, node.width, node.height)) // sizes default to 100

        val default = LayoutManager(app).getDefaultLayout()
        val elements = default["layout"] as List<*>
        assertEquals("ok", default["status"])
        // The default layout lists the DEFAULT_APPS ids in the same order.
        assertEquals(LayoutConfig.DEFAULT_APPS.map { it.id }, elements.map { (it as Map<*, *>)["id"] })
        assertTrue(elements.all { (it as Map<*, *>)["type"] == "APP_CARD" })

        // RIGHT from (0,0,100,100): (150,20) scores 150 - 80/2 = 110 and beats (160,60) at 160 - 40/2 = 140.
        assertEquals("b", NavigationHelper.findNextElement(el("a", 0, 0), listOf(el("c", 160, 60), el("b", 150, 20)), RIGHT)?.id)
    }

    @Test
    fun theSafeAreaIsClampedTo15PercentAndSplitOverBothSides() {
        LayoutEngine.initialize(app.resources)
        LayoutEngine.setSafeAreaPercent(20)
        // 20 is clamped to 15, split half per side: 1920 × 0.075 = 144 and 1080 × 0.075 = 81, so
        // the right and bottom edges are 1776 and 999.
        assertEquals(LayoutEngine.SafeAreaBounds(144f, 81f, 1776f, 999f), LayoutEngine.getSafeAreaBounds())
        LayoutEngine.setSafeAreaPercent(-5)
        // A negative percent leaves no margin, so reference 0 maps to screen 0.
        assertEquals(0f, LayoutEngine.toScreenX(0))
    }

    @Test
    fun navigationTakesTheNearestOverlappingElementAhead() {
        val current = el("a", 0, 0)
        // Far ahead but in another row: no candidate.
        assertNull(NavigationHelper.findNextElement(current, listOf(el("x", 150, 200)), RIGHT))
        // Behind or level with the centre: no candidate.
        assertNull(NavigationHelper.findNextElement(current, listOf(el("x", -150, 0), el("y", 0, 0)), RIGHT))
        // The nearest ahead wins; a longer overlap outweighs a little distance.
        assertEquals("near", NavigationHelper.findNextElement(current, listOf(el("far", 400, 0), el("near", 150, 0)), RIGHT)?.id)
        // edge at (90, 130) shares 10 px of a's columns and full at (0, 140) shares 100 px; full
        // wins although it is 10 px further away.
        assertEquals("full", NavigationHelper.findNextElement(current, listOf(el("edge", 0, 130, 100, 100).copy(x = 90), el("full", 0, 140)), DOWN)?.id)
        assertEquals("left", NavigationHelper.findNextElement(current, listOf(el("left", -200, 50)), LEFT)?.id)
    }

    @Test
    fun theCacheExpiresAfter24HoursAndKnowsNewerLayouts() {
        val cache = LayoutCache(app)
        assertEquals(Long.MAX_VALUE, cache.getCacheAgeMs()) // never saved
        assertFalse(cache.isCacheValid())

        // Saved with revision 2 and the ETag "a-2".
        cache.saveLayout(LayoutResponse(layoutId = "a", revision = 2), "\"a-2\"")
        assertTrue(cache.isCacheValid())
        assertEquals("a", cache.getValidCachedLayout()?.layoutId)
        // A different layout id counts as newer at any revision; the same id counts only with a
        // higher revision.
        assertTrue(cache.isNewerLayout("b", 1))
        assertTrue(cache.isNewerLayout("a", 3))
        assertFalse(cache.isNewerLayout("a", 2))

        // Backdates the save by 25 hours in the cache's own preferences, past the 24-hour limit.
        app.getSharedPreferences("unitv_layout_cache", 0).edit()
            .putLong("cache_timestamp", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)).commit()
        assertFalse(cache.isCacheValid())
        assertNull(cache.getValidCachedLayout())
        // getCachedLayout still returns the expired layout; only getValidCachedLayout checks its
        // age.
        assertEquals("a", cache.getCachedLayout()?.layoutId)
    }

    @Test
    fun storageKeepsTheLastLayoutAndThemeAndForgetsAnUnreadableOne() {
        val storage = LayoutStorage(app)
        val layout = listOf(el("a", 1, 2), LayoutElement(id = "t", type = "TEXT_COMPONENT", text = "Olá"))
        storage.saveLayout(layout)
        storage.saveTheme(LayoutTheme(backgroundColor = "#000000", initialFocusId = "a"))
        assertEquals(layout, LayoutStorage(app).getLastLayout())
        assertEquals("a", LayoutStorage(app).getLastTheme()?.initialFocusId)

        // Broken JSON under last_layout reads back as an empty list instead of an error.
        app.getSharedPreferences("layout_prefs", 0).edit().putString("last_layout", "{ estragado").commit()
        assertEquals(emptyList<LayoutElement>(), storage.getLastLayout())
        // hasCachedData stays true even after the stored layout becomes unreadable.
        assertTrue(storage.hasCachedData())
    }
}
