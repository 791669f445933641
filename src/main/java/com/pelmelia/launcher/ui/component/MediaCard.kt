/*
 * Shows a clickable card that plays a list of media items as a slideshow, drawing each item's
 * image with its title, description, a row of position dots and a loading spinner. The current
 * slide index is remembered state; an effect keyed on the list and that index waits for the
 * current item's duration, then moves the index forward with wrap-around, which restarts the same
 * effect for the next slide. Theme corner radius and colour strings are turned into a shape and
 * colours once per value, with fixed fallbacks when a colour string does not parse. The image
 * loader's callbacks set the loading and error flags, and the loading flag controls the spinner.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.pelmelia.launcher.config.LayoutConfig
import com.pelmelia.launcher.data.model.LayoutTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * The width and height set the card size, and height also sets where the dark gradient starts.
 * With one item the slide never changes and no dots are drawn.
 */
@Composable
fun MediaCard(
    modifier: Modifier = Modifier,
    width: Dp,
    height: Dp,
    mediaItems: List<LayoutConfig.MediaItem>,
    theme: LayoutTheme,
    isSelected: Boolean = false,
    onCardClick: () -> Unit = {},
    ) {
   
   
    // Returning before any state is created keeps every later read at currentIndex 0 within
    // bounds, because the list has at least one element.
    if (mediaItems.isEmpty()) {
        return
    }
    
    // A new list starts at its first slide in the same composition, so no index past its end is
    // read.
    var currentIndex by remember(mediaItems) { mutableIntStateOf(0) }
    // Not keyed on the list, so the flag carries over across slides and lists. onLoading sets it
    // back to true for each new image request, so the spinner shows again while every slide loads.
    var isLoading by remember { mutableStateOf(true) }
    var isError by remember { mutableStateOf(false) }
    
   
    // The shape is rebuilt only when the radius changes. A radius of 12 gives 12.dp corners, used
    // by both the card and the selection modifier.
    val cardShape = remember(theme.cardCornerRadius) {
        RoundedCornerShape(theme.cardCornerRadius.dp)
    }
    // parseColor throws on a string it cannot read, such as "abc", and the catch then uses the
    // unselected selection colour instead.
    val borderColor = remember(theme.cardBorderColor) {
        try {
            Color(android.graphics.Color.parseColor(theme.cardBorderColor))
        } catch (e: Exception) {
            SelectionStyle.UnselectedColor
        }
    }
    // A background string that does not parse falls back to an opaque dark grey.
    val backgroundColor = remember(theme.cardBackgroundColor) {
        try {
            Color(android.graphics.Color.parseColor(theme.cardBackgroundColor))
        } catch (e: Exception) {
            Color(0xFF1F1F1F)
        }
    }
    
    // Sets the index back to the first slide whenever a different list instance is passed in.
    LaunchedEffect(mediaItems) {
        currentIndex = 0
    }
    
    // Advances to the next slide after the current item's duration.
    LaunchedEffect(mediaItems, currentIndex) {
        // With a single item no timer runs, so that item stays on screen.
        if (mediaItems.size > 1) {
            try {
                // The item's duration is in milliseconds, and delay returns at once for zero or
                // negative values. With 3 items at index 2, the wait ends and (2 + 1) % 3 gives 0,
                // which wraps back to the first slide.
                val durationMs = mediaItems[currentIndex].duration
                delay(durationMs)
                currentIndex = (currentIndex + 1) % mediaItems.size
            } catch (e: Exception) {
                // Cancellation must be rethrown so that a change of keys can stop this wait. Any
                // other failure is swallowed, which leaves the slide where it is until the list or
                // index changes.
                if (e is CancellationException) throw e
            }
        }
    }
    
    // The fixed size, the click handler and the selection modifier are chained in this order. The
    // remembered shape and the parsed border colour are passed on together with isSelected.
    Card(
        modifier = modifier
            .width(width)
            .height(height)
            .clickable(onClick = onCardClick)
            .pulsatingSelection(
                isSelected,
                cardShape,
                borderColor,
                1.dp
            ),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        )
    ) {
        Box(modifier = Modifier.fillMaxSize()
            
         , contentAlignment = Alignment.Center) {
            // The current item is re-read only when the index or the list changes.
            val currentMediaItem = remember(currentIndex, mediaItems) { mediaItems[currentIndex] }
            val currentUrl = currentMediaItem.url

            // Per-item scale type while the slideshow changes slides.
            val mediaScaleType = currentMediaItem.scaleType
                val actualScale = remember(mediaScaleType) {
                    // Matching ignores case, so "FillWidth" maps to FillWidth. Any unknown value,
                    // such as "stretch", falls back to Crop.
                    when (mediaScaleType.lowercase()) {
                        "crop" -> ContentScale.Crop
                        "inside" -> ContentScale.Inside
                        "fillwidth" -> ContentScale.FillWidth
                        "fit" -> ContentScale.Fit
                        "none" -> ContentScale.None
                        "fillheight" -> ContentScale.FillHeight
                        else -> ContentScale.Crop
                    }
                }
            val context = LocalContext.current
           
            // Keyed on the URL only, so two consecutive slides with the same URL share one
            // request. The context is captured when the request is first built.
            val imageRequest = remember(currentUrl) {
                ImageRequest.Builder(context)
                    .data(currentUrl)                   
                    .crossfade(true)
                    // Slides are cached in memory and on disk.
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            val mediaTitle = currentMediaItem.title
   
            // A new request fires onLoading and then either onSuccess or onError, and each of
            // these updates the flags. The gradient drawn after the image starts at half the card
            // height: on a 200.dp card it fades from the 100.dp line down to 70% black, so the
            // white text stays readable over any image.
            AsyncImage(
                model = imageRequest,
                contentDescription = mediaTitle,
                modifier = Modifier
                .fillMaxSize()
                .align(Alignment.Center),
                onLoading = { 
                    isLoading = true
                    isError = false
                },
                onSuccess = { 
                    isLoading = false
                    isError = false
                },
                onError = {
                    isLoading = false
                    isError = true
                },
                contentScale = actualScale
            )
            
            // Gradient overlay behind the text
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.7f)
                            ),
                            startY = with(LocalDensity.current) { height.toPx() } * 0.5f
                        )
                    )
            )
            
            // Show title and description if available
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
            ) {
                // Reads the same item as currentMediaItem. A null or empty title draws no text.
                val slideshowTitle = mediaItems[currentIndex].title
                if (!slideshowTitle.isNullOrEmpty()) {
                    Text(
                        text = slideshowTitle,
                        color = Color.White,
                        fontSize = 20.sp,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                
                // Slideshow description
                val slideshowDescription = mediaItems[currentIndex].description
                // The description is skipped the same way when it is null or empty, so the title
                // can stand alone.
                if (!slideshowDescription.isNullOrEmpty()) {
                    Text(
                        text = slideshowDescription,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 14.sp,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            
            // Slideshow indicator
            if (mediaItems.size > 1) {
                // Draws one dot per item and highlights only the dot whose position equals
                // currentIndex. With 3 items at index 1, the middle dot takes the selected colour.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    (0 until mediaItems.size).forEach { index ->
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(
                                    color = if (index == currentIndex) 
                                        SelectionStyle.SelectedColor 
                                    else 
                                        Color.White.copy(alpha = 0.5f),
                                    shape = RoundedCornerShape(4.dp)
                                )
                        )
                    }
                }
            }
            
            // Show loading indicator
            if (isLoading) {
                // Drawn last, so it sits above the image and text. Either a successful load or an
                // error clears isLoading and hides it.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.Center),
                    color = SelectionStyle.SelectedColor
                )
            }
        }
    }
}
