package com.pelmelia.launcher.ui.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Creates a modifier with a pulsing border effect for selected items.
 *
 * @param selected Whether the item is selected
 * @param shape The shape of the border
 * @param unselectedBorderColor Color to use for the border when not selected (defaults to SelectionStyle.UnselectedColor)
 * @param unselectedBorderWidth Width of the border when not selected (defaults to 1.dp)
 */
@Composable
fun SelectionBorderModifier(
    selected: Boolean,
    shape: Shape,
    unselectedBorderColor: Color = SelectionStyle.UnselectedColor,
    unselectedBorderWidth: Dp = 1.dp
): Modifier {
    // The transition exists only while selected, so reselecting restarts the pulse from its
    // minimum values.
    return if (selected) {
        // Width and scale share this transition and duration, so they stay in phase: width 2 to 4
        // dp while scale goes 1.0 to 1.03 over 800 ms, then back.
        val infiniteTransition = rememberInfiniteTransition(label = "selection")

        // Animate border width for pulsing effect
        val borderWidth by infiniteTransition.animateFloat(
            initialValue = SelectionStyle.BorderWidthMin,
            targetValue = SelectionStyle.BorderWidthMax,
            animationSpec = infiniteRepeatable(
                animation = tween(SelectionStyle.PulseDuration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "border"
        )

        // Scale pulsing effect
        val scale by infiniteTransition.animateFloat(
            initialValue = SelectionStyle.ScaleMin,
            targetValue = SelectionStyle.ScaleMax,
            animationSpec = infiniteRepeatable(
                animation = tween(SelectionStyle.PulseDuration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "scale"
        )

        // Scale comes before border, so the border is scaled too (4 dp at 1.03 draws about 4.12
        // dp); scaling does not change layout size, so the pulse can overlap neighbours.
        Modifier
            .scale(scale)
            .border(borderWidth.dp, SelectionStyle.SelectedColor, shape)
    } else {
        // Apply border with specified color and width
        Modifier.border(unselectedBorderWidth, unselectedBorderColor, shape)
    }
}

/**
 * Applies the pulsing selection style to this modifier, also pulsing the border color alpha.
 *
 * @param selected Whether the item is selected
 * @param shape The shape of the border
 * @param unselectedBorderColor Color to use for the border when not selected (defaults to SelectionStyle.UnselectedColor)
 * @param unselectedBorderWidth Width of the border when not selected (defaults to 1.dp)
 */
fun Modifier.pulsatingSelection(
    selected: Boolean,
    shape: Shape,
    unselectedBorderColor: Color = SelectionStyle.UnselectedColor,
    unselectedBorderWidth: Dp = 1.dp
): Modifier = composed {
    // The composed block gives each modified element its own remembered transition. Being
    // unselected applies a static border with no animation running.
    if (selected) {
        val infiniteTransition = rememberInfiniteTransition(label = "selection_pulse")

        // Animate border width for pulsing effect
        val borderWidth by infiniteTransition.animateFloat(
            initialValue = SelectionStyle.BorderWidthMin,
            targetValue = SelectionStyle.BorderWidthMax,
            animationSpec = infiniteRepeatable(
                animation = tween(SelectionStyle.PulseDuration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "border_width"
        )

        // Scale pulsing effect
        val scale by infiniteTransition.animateFloat(
            initialValue = SelectionStyle.ScaleMin,
            targetValue = SelectionStyle.ScaleMax,
            animationSpec = infiniteRepeatable(
                animation = tween(SelectionStyle.PulseDuration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "scale"
        )

        // Pulsing color alpha
        val alpha by infiniteTransition.animateFloat(
            initialValue = 0.8f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(SelectionStyle.PulseDuration, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "color_alpha"
        )

        // Unlike SelectionBorderModifier, the colour alpha also pulses, from 0.8 to 1.0 in phase
        // with width and scale.
        this
            .scale(scale)
            .border(
                width = borderWidth.dp,
                color = SelectionStyle.SelectedColor.copy(alpha = alpha),
                shape = shape
            )
    } else {
        // Apply border with specified color and width
        this.border(unselectedBorderWidth, unselectedBorderColor, shape)
    }
}
