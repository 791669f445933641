package com.pelmelia.launcher.ui.component

import androidx.compose.ui.graphics.Color

/**
 * Centralized styling constants for selection effects.
 */
object SelectionStyle {
    // Animation parameters
    const val BorderWidthMin = 2f
    /**
     * Animated values are used directly as dp.
     */
    const val BorderWidthMax = 4f
    const val ScaleMin = 1f
    const val ScaleMax = 1.03f
    /**
     * Milliseconds for one direction; reverse repeat makes a full pulse 1600 ms.
     */
    const val PulseDuration = 800

    // Colors
    val SelectedColor = Color(0xFFFFD700)  // Gold color
    val SelectedColorBright = Color(0xFFFFFF00)
    val UnselectedColor = Color(0xFF303030)  // Dark gray
}
