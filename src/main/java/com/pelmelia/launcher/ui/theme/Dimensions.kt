package com.pelmelia.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dimensions {
    @Composable
    fun sdp(value: Int): Dp {
        // Dp already follows the display density, so the value is not multiplied by it again:
        // 10 gives 10.dp at any density.
        return value.dp
    }
}
