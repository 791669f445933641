/*
 * Shows the current local time as hours and minutes in a Compose Text, refreshed once a second by
 * a coroutine that starts when the composable enters composition. Text color and font size come
 * from the LayoutElement, falling back to white and 24; the size goes through Dimensions.sdp
 * before becoming sp.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.ui.util.Dimensions

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

/**
 * Componente de relógio digital simples.
 */
@Composable
fun TimeComponent(
    config: LayoutElement,
    modifier: Modifier = Modifier
) {
    // Held with remember so it survives recomposition; each assignment from the loop triggers a
    // new recomposition.
    var currentTime by remember { mutableStateOf(LocalTime.now()) }

    // Keyed on config.textColor, so parsing reruns only when that string changes; a null or
    // unparseable value gives white.
    val textColor = remember(config.textColor) {
        try {
            Color(android.graphics.Color.parseColor(config.textColor ?: "#FFFFFF"))
        } catch (e: Exception) {
            Color.White
        }
    }

    // Atualiza o tempo a cada segundo
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it starts once and runs until the composable leaves composition, which
        // cancels it at delay.
        while (true) {
            currentTime = LocalTime.now()
            delay(1000) // Atualiza a cada segundo
        }
    }

    // The HH:mm pattern gives 24-hour, zero-padded text, e.g. 9:05 pm shows as 21:05; without
    // seconds, the shown text changes at most once a minute.
    Text(
        text = currentTime.format(TIME_FORMATTER),
        modifier = modifier,
        color = textColor,
        fontSize = Dimensions.sdp(config.fontSize ?: 24).value.sp,
        style = TextStyle(
            textAlign = TextAlign.Start
        )
    )
}

/**
 * Formatador de hora.
 */
private val TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
