package com.pelmelia.launcher.util

import android.content.res.Resources

/**
 * LayoutEngine standardizes coordinate calculations across Compose and programmatic rendering.
 * Reference design is 1280x720.
 */
object LayoutEngine {
    const val REFERENCE_WIDTH = 1280f
    const val REFERENCE_HEIGHT = 720f

    /**
     * These hold the reference size until initialize runs, so conversions before then use scale 1.
     */
    var screenWidth = REFERENCE_WIDTH
        private set
    var screenHeight = REFERENCE_HEIGHT
        private set
    var scale = 1f
        private set

    // Safe View / Overscan implementation
    private var safeAreaPercent = 0
    private var safeAreaOffsetX = 0f
    private var safeAreaOffsetY = 0f
    /**
     * These start from the reference size and change only in updateSafeArea.
     */
    private var safeAreaWidth = screenWidth
    private var safeAreaHeight = screenHeight

    /**
     * Initializes the engine with actual screen metrics.
     */
    fun initialize(resources: Resources) {
        val metrics = resources.displayMetrics
        screenWidth = metrics.widthPixels.toFloat()
        screenHeight = metrics.heightPixels.toFloat()
        
        // Calculate scale based on reference width to maintain ratio
        scale = screenWidth / REFERENCE_WIDTH
        
        // The safe area, and the scale that fits the reference into it, depend on screen size, so
        // they are recomputed here.
        updateSafeArea()
    }

    /**
     * Sets the Safe Area margin (0-15%).
     */
    fun setSafeAreaPercent(percent: Int) {
        // Out-of-range input is clamped, so 20 becomes 15 and -5 becomes 0.
        safeAreaPercent = percent.coerceIn(0, 15)
        updateSafeArea()
    }

    private fun updateSafeArea() {
        // The margin covers both sides together, and each side gets half: 1920 wide at 10% gives
        // 192, an offset of 96 and a safe width of 1728.
        val marginX = (screenWidth * (safeAreaPercent / 100f))
        val marginY = (screenHeight * (safeAreaPercent / 100f))
        
        safeAreaOffsetX = marginX / 2f
        safeAreaOffsetY = marginY / 2f
        
        safeAreaWidth = screenWidth * (1 - safeAreaPercent / 100f)
        safeAreaHeight = screenHeight * (1 - safeAreaPercent / 100f)
        // The reference width fills the safe width, so a full-width layout ends at its right edge.
        scale = safeAreaWidth / REFERENCE_WIDTH
    }

    /**
     * Programmatic: converts internal config width to screen pixels (Px)
     */
    fun toScreenWidth(layoutWidth: Int): Float = layoutWidth * scale

    /**
     * Programmatic: converts internal config height to screen pixels (Px)
     */
    fun toScreenHeight(layoutHeight: Int): Float = layoutHeight * scale

    /**
     * Compose: converts internal config X to screen X offset (Px) including Safe Area
     */
    fun toScreenX(layoutX: Int): Float = (layoutX * scale) + safeAreaOffsetX

    /**
     * Compose: converts internal config Y to screen Y offset (Px) including Safe Area
     */
    fun toScreenY(layoutY: Int): Float = (layoutY * scale) + safeAreaOffsetY

    /**
     * Compose: converts scalar values (like padding or radius) to Px
     */
    fun toPx(layoutValue: Int): Float = layoutValue * scale

    /**
     * Gets the bounds of the safe area in pixels.
     */
    fun getSafeAreaBounds(): SafeAreaBounds = SafeAreaBounds(
        left = safeAreaOffsetX,
        top = safeAreaOffsetY,
        right = screenWidth - safeAreaOffsetX,
        bottom = screenHeight - safeAreaOffsetY
    )

    /**
     * Result of coordinate calculation
     */
    data class RenderNode<T : Any>(
        val id: String,
        val type: String,
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val originalElement: T? = null
    )

    data class SafeAreaBounds(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    )

    /**
     * Utility to calculate nodes for a list of elements
     */
    inline fun <reified T : Any> calculateRenderNodes(
        elements: List<T>,
        getX: (T) -> Int?,
        getY: (T) -> Int?,
        getWidth: (T) -> Int?,
        getHeight: (T) -> Int?,
        getId: (T) -> String,
        getType: (T) -> String
    ): List<RenderNode<T>> {
        // Missing coordinates become 0 and missing sizes 100 layout units, which is 150 px at
        // scale 1.5.
        return elements.map { el ->
            RenderNode(
                id = getId(el),
                type = getType(el),
                x = toScreenX(getX(el) ?: 0),
                y = toScreenY(getY(el) ?: 0),
                width = toScreenWidth(getWidth(el) ?: 100),
                height = toScreenHeight(getHeight(el) ?: 100),
                originalElement = el
            )
        }
    }
}
