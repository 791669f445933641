/*
 * Renders one launcher tile from a LayoutElement as a sized, rounded, colored box holding an
 * async-loaded icon and an optional single-line uppercased title, with a darkening progress
 * overlay while a download runs. All sizes pass through Dimensions.sdp. Colors come from the
 * element or the theme, are parsed once per input change via remember, and fall back to fixed
 * colors when parsing throws. Selection is drawn by pulsatingSelection, and taps go straight to
 * onClick.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.ui.util.Dimensions

/**
 * Any title or icon change comes from the element, while card-wide styling comes from theme;
 * downloadProgress is looked up by the element's packageName and read as a percent.
 */
@Composable
fun AppCard(
    element: LayoutElement,
    selected: Boolean,
    onClick: () -> Unit,
    isDownloading: Boolean = false,
    downloadProgress: Map<String, Int> = emptyMap(),
    modifier: Modifier = Modifier,
    theme: LayoutTheme
) {
    val context = LocalContext.current
    // A missing width or height defaults to 100 before scaling.
    val cardWidth = Dimensions.sdp(element.width ?: 100)
    val cardHeight = Dimensions.sdp(element.height ?: 100)
    val cornerRadius = Dimensions.sdp(theme.cardCornerRadius)
    val borderWidth = Dimensions.sdp(theme.cardBorderWidth)

    // The element's own color wins over the theme card color; any exception from parsing the
    // chosen string yields a fixed dark gray instead of failing composition.
    val bgColor = remember(element.backgroundColor, theme.cardBackgroundColor) {
        try { Color(android.graphics.Color.parseColor(element.backgroundColor ?: theme.cardBackgroundColor)) }
        catch (_: Exception) { Color(0xFF1F1F1F) }
    }
    // Keyed on the scaled radius so clip and the selection effect share one shape instance across
    // recompositions.
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    // An unparsable theme border color falls back to the same color used for unselected tiles.
    val borderColor = remember(theme.cardBorderColor) {
        try { Color(android.graphics.Color.parseColor(theme.cardBorderColor)) }
        catch (_: Exception) { SelectionStyle.UnselectedColor }
    }
    // A null text color is treated as white, and a malformed one also ends up white.
    val textColor = remember(theme.cardTextColor) {
        try { Color(android.graphics.Color.parseColor(theme.cardTextColor ?: "#FFFFFF")) }
        catch (_: Exception) { Color.White }
    }

    // The request is rebuilt only when iconUrl changes; memory and disk caching let tiles that
    // recompose or reappear reuse an already loaded icon.
    val request = remember(element.iconUrl) {
        ImageRequest.Builder(context)
            .data(element.iconUrl)
            .crossfade(true)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    // Clip comes before background so the fill follows the rounded corners, and clickable comes
    // last so the whole clipped tile is the touch target.
    Box(
        modifier = modifier
            .width(cardWidth)
            .height(cardHeight)
            .clip(shape)
            .background(bgColor)
            .pulsatingSelection(selected, shape, borderColor, borderWidth)
            .clickable(onClick = onClick)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(Dimensions.sdp(8)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A missing iconSize defaults to 64 before scaling.
            Image(
                painter = rememberAsyncImagePainter(request),
                contentDescription = element.title,
                modifier = Modifier.size(Dimensions.sdp(element.iconSize ?: 64))
            )
            // A null title draws no text at all; otherwise it is uppercased and cut to one line.
            element.title?.uppercase()?.let { title ->
                Text(
                    text = title,
                    modifier = Modifier.padding(top = Dimensions.sdp(4)),
                    color = textColor, // Usa a cor customizada
                    fontSize = Dimensions.sdp(12).value.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }

        // Overlay de download
        if (isDownloading) {
            // Declared after the Column inside the same Box, so it draws on top and dims the whole
            // tile with 70% black.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f))
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Dimensions.sdp(16)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Baixando...",
                        modifier = Modifier.padding(bottom = Dimensions.sdp(8)),
                        color = Color.White,
                        fontSize = Dimensions.sdp(14).value.sp,
                        textAlign = TextAlign.Center
                    )

                    // A package with no entry shows 0; for example 45 fills the bar to 0.45 and
                    // the label reads "45%".
                    val progress = downloadProgress[element.packageName] ?: 0
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(Dimensions.sdp(6)),
                        color = SelectionStyle.SelectedColor,
                        trackColor = Color.Gray.copy(alpha = 0.3f)
                    )

                    Text(
                        text = "$progress%",
                        modifier = Modifier.padding(top = Dimensions.sdp(4)),
                        color = Color.White,
                        fontSize = Dimensions.sdp(12).value.sp
                    )
                }
            }
        }
    }
}
