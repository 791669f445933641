/*
 * Draws evenly spaced vertical and horizontal lines over the whole available area as an alignment
 * aid, and draws nothing unless isVisible is true. The step is scaled with Dimensions.sdp, then
 * converted to pixels inside the draw scope.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

import com.pelmelia.launcher.ui.util.Dimensions

/**
 * Grade visual simples para alinhamento, desabilitada por padrão.
 */
@Composable
fun GridOverlay(
    gridSize: Int = 20,
    isVisible: Boolean = false,
    color: Color = Color.Cyan.copy(alpha = 0.3f)
) {
    // Returning before the Canvas means a hidden grid adds no layout or drawing at all.
    if (!isVisible) return

    val gridStep = Dimensions.sdp(gridSize)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val width = size.width
        val height = size.height
        // Dp-to-pixel conversion needs the draw scope's density, so it happens here.
        val gridPx = gridStep.toPx()

        var x = 0f
        // The inclusive bound draws an edge line on exact multiples: width 100px with step 20px
        // gives lines at 0, 20, 40, 60, 80 and 100.
        while (x <= width) {
            drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, height),
                strokeWidth = 1f
            )
            x += gridPx
        }

        // Same stepping as the vertical pass, measured down the height.
        var y = 0f
        while (y <= height) {
            drawLine(
                color = color,
                start = Offset(0f, y),
                end = Offset(width, y),
                strokeWidth = 1f
            )
            y += gridPx
        }
    }
}
