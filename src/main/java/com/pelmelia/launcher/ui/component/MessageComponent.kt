/*
 * Shows a message over a half-transparent dark rounded box, then fades it out after a delay. The
 * LaunchedEffect keyed on message restarts the timer whenever the text changes and flips
 * isVisible, which drives AnimatedVisibility. Text color and size come from the layout config,
 * with defaults.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.ui.util.Dimensions
import kotlinx.coroutines.delay

@Composable
fun MessageComponent(
    config: LayoutElement,
    message: String,
    modifier: Modifier = Modifier,
    durationMillis: Long = 3000L
) {
    var isVisible by remember { mutableStateOf(true) }

    // Auto-hide message after duration
    LaunchedEffect(message) {
        // Needed because isVisible survives recomposition, so a new message arriving after the
        // previous one hid would otherwise stay hidden.
        isVisible = true
        // If message changes mid-wait, this coroutine is cancelled and the new one's timer
        // applies.
        delay(durationMillis)
        isVisible = false
    }

    AnimatedVisibility(
        visible = isVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        val textColor = config.textColor
        // Falls back to 24 when the config sets no size; the scaled value is then used as sp.
        val fontSize = Dimensions.sdp(config.fontSize?: 24)
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0x80000000))
                .padding(16.dp)
        ) {
            // A null textColor becomes white; a string parseColor cannot read makes it throw.
            Text(
                text = message,
                color = Color(android.graphics.Color.parseColor(textColor?: "#FFFFFF")),
                fontSize = fontSize.value.sp,
                style = TextStyle(textAlign = TextAlign.Start)
            )
        }
    }
}
