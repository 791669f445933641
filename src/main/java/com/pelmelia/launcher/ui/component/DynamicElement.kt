/*
 * Renders one layout element from its type string by dispatching DynamicElement to a private
 * composable for each type, and places each one by offsetting it by its x and y converted through
 * sdp. Colours, sizes, text and image URLs come from optional LayoutElement fields, each with a
 * fixed default when null, and colours go through parseColor, which falls back instead of
 * throwing. Connection flags from the caller decide which network icon and status text appear.
 * Icon clicks run the caller's onClick and then handleIconClick, which either asks the
 * LayoutViewModel to check for updates or starts an activity from an Intent. Some fields are
 * reused: fontSize sets a logo's corner radius and a marquee's speed, and textAlign sets a logo's
 * scale mode.
 */
package com.pelmelia.launcher.ui.component

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import com.pelmelia.launcher.config.LayoutConfig
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.ui.util.Dimensions.sdp
import com.pelmelia.launcher.viewmodel.LayoutViewModel
import kotlinx.coroutines.delay

/**
 * Renderizador central de elementos da interface.
 */
@Composable
fun DynamicElement(
    element: LayoutElement,
    isSelected: Boolean,
    theme: LayoutTheme,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    isDownloading: Boolean = false,
    downloadProgress: Map<String, Int> = emptyMap(),
    onDownloadRequest: (String, String) -> Unit = { _, _ -> },
    isConnected: Boolean = false,
    isWifiConnected: Boolean = false,
    isEthernetConnected: Boolean = false,
    viewModel: LayoutViewModel
) {
    // Posição do elemento em dp
    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)
    
    // Types not matched here render nothing. APP_CARD, DATE_COMPONENT and TIME_COMPONENT get the
    // offset built from x and y in this function, MEDIA_CARD is placed only by the caller's
    // modifier, and the other types read x and y themselves.
    when (element.type) {
        "APP_CARD" -> {
            val elementModifier = Modifier.offset(x = x, y = y)
            AppCard(
                element = element,
                selected = isSelected,
                onClick = onClick,
                isDownloading = isDownloading,
                downloadProgress = downloadProgress,
                modifier = elementModifier,
                theme = theme
            )
        }
        "CONNECTION_STATUS" -> ConnectionStatusComponent(element, isConnected)
        "DATE_COMPONENT" -> {
            // Date and time default to a height of 30 before sdp, and zIndex 1 draws them above
            // siblings left at the default zIndex 0 in the same parent.
            val elementHeight = sdp(element.height ?: 30)
            DateComponent(
                config = element, 
                modifier = Modifier.offset(x = x, y = y).height(elementHeight).zIndex(1f)
            )
        }
        "MESSAGE_COMPONENT" -> MarqueeMessageComponent(element)
        "TIME_COMPONENT" -> {
            val elementHeight = sdp(element.height ?: 30)
            TimeComponent(
                config = element, 
                modifier = Modifier.offset(x = x, y = y).height(elementHeight).zIndex(1f)
            )
        }
        "TITLE_COMPONENT" -> TextComponent(element, isTitle = true)
        "TEXT_COMPONENT" -> TextComponent(element, isTitle = false)
        "LOGO_COMPONENT" -> LogoComponent(element)
        "ICON_COMPONENT" -> IconComponentElement(element, isSelected, isWifiConnected, isEthernetConnected, onClick, viewModel)
        "MEDIA_CARD" -> {
            // Cache dos itens de mídia, recriados só quando a configuração muda
            val mediaItems = element.mediaItems
            val mediaUrl = element.mediaUrl
            // The key is the comma-joined URLs of mediaItems, so items with URLs a and b give
            // "a,b". When mediaItems is null, mediaUrl alone is the key.
            val configKey = remember(mediaItems, mediaUrl) {
                 mediaItems?.joinToString(",") { it.url } ?: mediaUrl ?: ""
            }
            // The list is rebuilt only when that key changes, so editing only a title or
            // description keeps the previous list. Without mediaItems, a one-item list is built
            // from mediaUrl, title and description, and each of these defaults to an empty string.
            val items = remember(configKey) {
                element.mediaItems ?: listOf(
                    LayoutConfig.MediaItem(
                        element.mediaUrl ?: "",
                        element.title ?: "",
                        element.description ?: ""
                    )
                )
            }
            
            val width = sdp(element.width ?: 100)
            val height = sdp(element.height ?: 100)
            
            // Width and height default to 100 before sdp. MediaCard receives the caller's
            // modifier, not the x and y offset computed above.
            MediaCard(
                modifier = modifier,
                width = width, 
                height = height, 
                mediaItems = items, 
                theme = theme, 
                isSelected = isSelected, 
                onCardClick = onClick
            )
        }
    }
}

/**
 * Draws a round, clickable icon. Elements with id wifi_status or ethernet_status take their image
 * from the connection flags rather than from iconUrl.
 */
@Composable
private fun IconComponentElement(
    element: LayoutElement,
    isSelected: Boolean,
    isWifiConnected: Boolean,
    isEthernetConnected: Boolean,
    onClick: () -> Unit,
    model: LayoutViewModel
) {
    val context = LocalContext.current
    val id = element.id

    // Only one network icon shows at a time: wifi_status is hidden while Ethernet is connected,
    // and ethernet_status shows only then. Any other id always shows.
    val shouldShow = remember(id, isEthernetConnected) {
        when (id) {
            "wifi_status" -> !isEthernetConnected
            "ethernet_status" -> isEthernetConnected
            else -> true
        }
    }
    
    // A hidden icon emits nothing, so it takes no space and cannot be clicked.
    if (!shouldShow) return

    val backgroundColor = remember(element.backgroundColor) {
        parseColor(element.backgroundColor, Color.Transparent)
    }
    
    // wifi_status switches between the wifi_white and no_wifi_white resources as Wi-Fi connects
    // and disconnects. For other ids a null iconUrl leaves the circle empty.
    val iconSource = remember(id, isWifiConnected, element.iconUrl) {
        when (id) {
            "wifi_status" -> LayoutConfig.resourceUrl(if (isWifiConnected) "wifi_white" else "no_wifi_white")
            "ethernet_status" -> LayoutConfig.resourceUrl("ethernet_white")
            else -> element.iconUrl
        }
    }
    
    // Usar tamanhos base independentes (8 significa margem extra fixa visual interna padding)
    val iconSize = sdp(element.iconSize ?: 30)
    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)

    // The circle is the icon size plus 8 dp, which leaves 4 dp around the image; for example,
    // iconSize 30 gives a sdp(30) image inside a sdp(30) + 8 dp circle. Selection replaces the
    // background with black at 30 percent alpha.
    val elementModifier = Modifier
        .offset(x = x, y = y)
        .size(iconSize + 8.dp)
        .clip(CircleShape)
        .background(if (isSelected) Color.Black.copy(0.3f) else backgroundColor)
        .pulsatingSelection(isSelected, CircleShape, Color.Transparent, 0.dp)
        .clickable {
            // The caller's onClick runs first, and then the action or id handling runs.
            onClick()
            handleIconClick(context, element, model)
        }

    Box(modifier = elementModifier) {
        if (iconSource != null) {
            // Coil loads iconSource with a crossfade; iconSource is either a LayoutConfig resource
            // URL or the element's iconUrl.
            val painter = rememberAsyncImagePainter(
                model = iconSource,
                imageLoader = ImageLoader.Builder(context)
                    .crossfade(true)
                    .build()
            )
            Image(
                painter = painter, 
                contentDescription = element.title, 
                modifier = Modifier.size(iconSize).align(Alignment.Center),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Shows an image inside a box with rounded corners and an optional background colour.
 */
@Composable
private fun LogoComponent(element: LayoutElement) {
    val context = LocalContext.current
    val backgroundColor = parseColor(element.backgroundColor, Color.Transparent)
    // iconUrl takes precedence over mediaUrl. With neither set, the box is drawn with only its
    // background.
    val logoUrl = element.iconUrl ?: element.mediaUrl ?: ""
    
    // fontSize controla o raio das BORDAS
    val radius = sdp(element.fontSize ?: 0)
    
    // textAlign controla o scaleType da imagem
    val scaleType = when(element.textAlign?.lowercase()) {
        "fit" -> ContentScale.Fit
        "inside" -> ContentScale.Inside
        "fill" -> ContentScale.FillBounds
        else -> ContentScale.Fit // Default
    }

    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)
    // Width and height default to 100 before sdp.
    val width = sdp(element.width ?: 100)
    val height = sdp(element.height ?: 100)

    val elementModifier = Modifier
        .offset(x = x, y = y)
        .width(width)
        .height(height)
        .clip(RoundedCornerShape(radius))
        .background(backgroundColor)
        .zIndex(1f)

    Box(
        modifier = elementModifier,
        contentAlignment = Alignment.Center
    ) {
        if (logoUrl.isNotEmpty()) {
             val painter = rememberAsyncImagePainter(
                model = logoUrl,
                imageLoader = ImageLoader.Builder(context)
                    .crossfade(true)
                    .build()
            )
            // fillMaxSize gives the image the whole box minus the padding taken from iconSize, and
            // scaleType then fits or stretches it within that area; for example, iconSize 10
            // leaves twice sdp(10) less in each direction.
            Image(
                painter = painter, 
                contentDescription = element.title ?: "Logo", 
                modifier = Modifier
                    .fillMaxSize()
                    .padding(sdp(element.iconSize ?: 0)), // Paddings opcionais via iconSize apenas se desejar afastar da borda
                contentScale = scaleType 
            )
        }
    }
}

/**
 * Scrolls one line of text from right to left inside a clipped box of fixed width.
 */
@Composable
private fun MarqueeMessageComponent(element: LayoutElement) {
    val textColor = parseColor(element.textColor, Color.White)
    val backgroundColor = parseColor(element.backgroundColor, Color.Transparent)
    // The font size goes through sdp, and its numeric value is reused as sp, with a default of 18.
    val textSize = sdp(element.fontSize ?: 18).value.sp
    val messageContent = element.text ?: element.description ?: ""
    
    val componentWidth = sdp(element.width ?: 800)
    
    // Deslocamento horizontal do texto
    val offsetX = remember { mutableFloatStateOf(0f) }
    
    // Velocidade por passo: fontSize do JSON, padrão 2
    val speed = element.fontSize?.toFloat() ?: 2.0f
    
    // Loop contínuo para animação do marquee
    LaunchedEffect(messageContent) {
        // The loop restarts when the message changes. However, offsetX is remembered without a
        // key, so new text continues from the current position, and speed and componentWidth keep
        // the values they had when the loop started.
        delay(50)
        while (true) {
            // Each 50 ms step moves the text left by speed dp. With no fontSize that is 2 dp, or
            // 40 dp per second, so the text passes -2000 at step 1001 (-2002), roughly 50 seconds.
            offsetX.floatValue -= speed
            
            // Volta para o início quando sai pela esquerda 
            if (offsetX.floatValue < -2000f) {
                // Once past -2000 the text jumps to the box's right edge and re-enters from the
                // right. The threshold is fixed and does not depend on the length of the text.
                offsetX.floatValue = componentWidth.value
            }
            
            delay(50) // 20 FPS
        }
    }
    
    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)

    // zIndex 10 draws the marquee above elements at zIndex 1, and the clip hides any text outside
    // the box while it scrolls.
    val elementModifier = Modifier
        .offset(x = x, y = y)
        .width(componentWidth)
        .then(if(element.height != null) Modifier.height(sdp(element.height)) else Modifier) // Suporte a altura do JSON
        .clip(RoundedCornerShape(sdp(4)))
        .background(backgroundColor)
        .zIndex(10f)

    Box(
        modifier = elementModifier,
        contentAlignment = Alignment.CenterStart // Alinha centralizado verticalmente
    ) {
        // Reading offsetX here makes the Text recompose at every step, and maxLines 1 keeps the
        // message on a single line.
        Text(
            text = messageContent,
            modifier = Modifier
                .offset(x = offsetX.floatValue.dp, y = 0.dp)
                .padding(vertical = sdp(4)),
            color = textColor,
            fontSize = textSize,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Draws a title or body text. isTitle only changes the defaults: size 24 and bold for titles, size
 * 16 and normal weight otherwise.
 */
@Composable
private fun TextComponent(element: LayoutElement, isTitle: Boolean = false) {
    val textColor = parseColor(element.textColor, Color.White)
    val backgroundColor = parseColor(element.backgroundColor, Color.Transparent)
    val fontSize = sdp(element.fontSize ?: if (isTitle) 24 else 16).value.sp
    
    // Suporte para fontWeight do JSON
    val fontWeight = when(element.fontWeight?.lowercase()) {
        "light" -> FontWeight.Light
        "medium" -> FontWeight.Medium
        "semibold" -> FontWeight.SemiBold
        "bold" -> FontWeight.Bold
        else -> if (isTitle) FontWeight.Bold else FontWeight.Normal
    }
    
    val textAlign = when(element.textAlign?.lowercase()) {
        "center" -> TextAlign.Center
        "end", "right" -> TextAlign.End
        else -> TextAlign.Start // Default alinhado à esquerda
    }
    
    // text takes precedence over title. With neither set, an empty Text is still laid out over the
    // box's background.
    val text = element.text ?: element.title ?: ""

    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)

    // Width and height are applied only when they are set in the element.
    val elementModifier = Modifier
        .offset(x = x, y = y)
        .then(if (element.width != null) Modifier.width(sdp(element.width)) else Modifier)
        .then(if (element.height != null) Modifier.height(sdp(element.height)) else Modifier)
        .background(backgroundColor)
        .zIndex(1f)

    Box(modifier = elementModifier) {
        // maxLines do JSON; sem limite (Int.MAX_VALUE) por padrão
        val maxLines = element.maxLines ?: Int.MAX_VALUE

        Text(
            text = text, 
            modifier = Modifier.fillMaxWidth(), // Preenche o Box para o textAlign funcionar dentro da largura
            color = textColor, 
            fontSize = fontSize, 
            fontWeight = fontWeight,
            textAlign = textAlign, 
            maxLines = maxLines
        )
    }
}

/**
 * Parses a colour string with Android's parser, which accepts forms such as #RRGGBB and #AARRGGBB.
 * For example, "#FF0000" gives opaque red, while null or an unparseable string returns fallback.
 */
private fun parseColor(colorString: String?, fallback: Color): Color {
    if (colorString != null) {
        // Any exception from the parser is swallowed, so a bad colour in the layout falls back
        // instead of interrupting composition.
        try {
            return Color(android.graphics.Color.parseColor(colorString))
        } catch (e: Exception) {
        }
    }
    return fallback
}

/**
 * Shows connected or disconnected text beside a matching Wi-Fi icon. Both are tinted green when
 * connected and in textColor, default white, otherwise.
 */
@Composable
private fun ConnectionStatusComponent(element: LayoutElement, isConnected: Boolean) {
    val textColor = element.textColor
    val statusColor = remember(textColor, isConnected) {
        if (isConnected) Color.Green else parseColor(textColor, Color.White)
    }

    val x = sdp(element.x ?: 0)
    val y = sdp(element.y ?: 0)
    val height = sdp(element.height ?: 30)

    Row(
        modifier = Modifier
            .offset(x = x, y = y)
            .height(height),
        horizontalArrangement = Arrangement.spacedBy(sdp(8)),
        verticalAlignment = Alignment.CenterVertically
    ){
        // Text size defaults to 16 and icon size to 24, both before sdp.
        Text(
            text = if (isConnected) "conectado" else "desconectado",
            color = statusColor,
            fontSize = sdp(element.fontSize ?: 16).value.sp,
            style = TextStyle(textAlign = TextAlign.Start)
        )

        Icon(
            imageVector = if (isConnected) Icons.Default.Wifi else Icons.Default.WifiOff,
            contentDescription = if (isConnected) "Conectado" else "Desconectado",
            modifier = Modifier.size(sdp(element.iconSize ?: 24)),
            tint = statusColor
        )
    }
}

/**
 * Runs after the caller's onClick. A non-null action is handled either as the update action or as
 * an Intent action. Otherwise the element id selects a settings screen or the update check, and
 * ids not listed do nothing.
 */
private fun handleIconClick(context: Context, element: LayoutElement, viewModel: LayoutViewModel) {
    if (element.action != null) {
        // The update action is checked first and returns early, so it never reaches the Intent
        // branch below.
        if (element.action == "com.pelmelia.launcher.CHECK_UPDATE") {
            // versionName is read from this app's own package info and shown in the toast before
            // the check starts.
            val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            Toast.makeText(context, "Versão atual: $currentVersion\nVerificando atualizações...", Toast.LENGTH_LONG).show()
            viewModel.checkForUpdates()
            return
        }

        // An action that no app handles makes startActivity throw, and the catch turns that into a
        // short toast.
        try {
            val intent = Intent(element.action)
            // Adding FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Não foi possível abrir", Toast.LENGTH_SHORT).show()
        }
    } else {
        // Without an action, the id decides what happens: wifi_status, connection_status and
        // ethernet_status all open the Wi-Fi settings screen.
        when (element.id) {
            "update_status" -> {
                Toast.makeText(context, "Verificando atualizações...", Toast.LENGTH_SHORT).show()
                viewModel.checkForUpdates()
            }
            "settings" -> {
                val intent = Intent(Settings.ACTION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            "wifi_status", "connection_status", "ethernet_status" -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
