package com.pelmelia.launcher.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dimensions {
    @Composable
    fun sdp(value: Int): Dp {
        // Use the current context's display density to compute sdp
        val context = LocalContext.current
        // Result is value times density, in dp. Example: 10 at density 2.0 gives 20.dp.
        return (value * context.resources.displayMetrics.density).dp
    }
}
