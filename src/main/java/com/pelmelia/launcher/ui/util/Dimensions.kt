/*
 * Turns integer values from a 1280x720 reference layout into Compose Dp. The layout functions
 * convert LayoutEngine's pixel results to Dp with the current density, so they follow whatever
 * scale and safe-area offsets LayoutEngine holds at composition; sdp scales by configuration width
 * only.
 */
package com.pelmelia.launcher.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelmelia.launcher.util.LayoutEngine

object Dimensions {

    // TV reference: 1280x720 (720p)
    private const val REFERENCE_WIDTH  = 1280f
    private const val REFERENCE_HEIGHT = 720f

    @Composable
    private fun getScaleFactor(): Float {
        // A 1920dp-wide configuration gives 1.5, so sdp(10) is 15.dp.
        return LocalConfiguration.current.screenWidthDp.toFloat() / REFERENCE_WIDTH
    }

    @Composable
    fun layoutWidth(value: Int): Dp = with(LocalDensity.current) {
        LayoutEngine.toScreenWidth(value).toDp()
    }

    @Composable
    fun layoutHeight(value: Int): Dp = with(LocalDensity.current) {
        LayoutEngine.toScreenHeight(value).toDp()
    }

    @Composable
    fun layoutX(value: Int): Dp = with(LocalDensity.current) {
        // Unlike layoutWidth, this also adds the safe-area offset.
        LayoutEngine.toScreenX(value).toDp()
    }

    @Composable
    fun layoutY(value: Int): Dp = with(LocalDensity.current) {
        LayoutEngine.toScreenY(value).toDp()
    }

    @Composable
    fun sdp(value: Int): Dp = (value * getScaleFactor()).dp
}
