package com.pelmelia.launcher.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * At 1f, sdp(n) returns n.dp unchanged.
 */
private const val TV_SCALE_FACTOR = 1f

// Scales a value by the fixed TV scale factor
@Composable
fun sdp(value: Int): Dp = (value * TV_SCALE_FACTOR).dp
