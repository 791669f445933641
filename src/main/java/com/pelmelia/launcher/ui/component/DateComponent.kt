/*
 * Shows today's date as lowercase Brazilian Portuguese text, colored and sized from a
 * LayoutElement. A coroutine tied to the composable re-reads the date every minute, so the text
 * rolls over after midnight without recomposition from outside.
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

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Built once per process; the pattern gives the full weekday, the day number, a literal "de", then
 * the full month name.
 */
private val DATE_FORMATTER = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Locale("pt", "BR"))

@Composable
fun DateComponent(
    config: LayoutElement,
    modifier: Modifier = Modifier
) {
    // Held in remembered state so each minute's write triggers recomposition of the Text below.
    var currentDate by remember { mutableStateOf(LocalDate.now()) }

    val textColor =
        remember(config.textColor) {
            // Recomputed only when the color string changes; a null string becomes white, and a
            // string parseColor rejects also falls back to white.
            try {
                Color(android.graphics.Color.parseColor(config.textColor ?: "#FFFFFF"))
            } catch (e: Exception) {
                Color.White
            }
        }

    // Missing size defaults to 24; the scaled Dp's number is reused as sp.
    val fontSize =
        Dimensions.sdp(config.fontSize ?: 24).value.sp

    // Refreshes the shown date once a minute
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and is cancelled when the composable leaves; the
        // shown date can lag midnight by up to a minute.
        while (true) {
            currentDate = LocalDate.now()
            delay(60_000L)
        }
    }

    // Lowercasing makes weekday and month names lowercase whatever capitalization the locale data
    // returns.
    Text(
        text = currentDate.format(DATE_FORMATTER).lowercase(),
        modifier = modifier,
        color = textColor,
        fontSize = fontSize,
        style = TextStyle(textAlign = TextAlign.Start)
    )
}
