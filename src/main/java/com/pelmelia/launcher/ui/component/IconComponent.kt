/*
 * Renders an IconType at a square size: resource and vector icons go straight to a Material Icon,
 * while drawables and URLs are loaded asynchronously through Coil image requests. A when over the
 * sealed type picks the branch, and all branches share one sized modifier; ErrorIcon reuses the
 * vector branch with a warning glyph.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import coil.compose.rememberAsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.pelmelia.launcher.ui.theme.Dimensions

@Composable
fun IconComponent(
    icon: IconType,
    modifier: Modifier = Modifier,
    tint: Color? = null,
    size: Dp = Dimensions.sdp(24)

) {
    // Size is applied after the caller's modifier, giving every branch the same square bounds.
    val sizedModifier = modifier.size(size)

    when (icon) {

        is IconType.ResourceIcon -> {
            // A null tint becomes Color.Unspecified, which draws the painter in its own colors
            // instead of recoloring it.
            Icon(
                painter = painterResource(id = icon.resourceId),
                contentDescription = null,
                modifier = sizedModifier,
                tint = tint ?: Color.Unspecified
            )
        }

        is IconType.VectorIcon -> {
            Icon(
                imageVector = icon.imageVector,
                contentDescription = null,
                modifier = sizedModifier,
                tint = tint ?: Color.Unspecified
            )
        }

        is IconType.DrawableIcon -> {

            val context = LocalContext.current

            // Keyed on the drawable, so the request is rebuilt only when a different drawable
            // arrives, not on every recomposition.
            val request = remember(icon.drawable) {
                ImageRequest.Builder(context)
                    .data(icon.drawable)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            val painter = rememberAsyncImagePainter(request)

            Icon(
                painter = painter,
                contentDescription = null,
                modifier = sizedModifier,
                tint = tint ?: Color.Unspecified
            )
        }

        is IconType.UrlIcon -> {

            val context = LocalContext.current

            // URL requests also enable the disk cache, so an image fetched once can be reused
            // without downloading it again.
            val request = remember(icon.url) {
                ImageRequest.Builder(context)
                    .data(icon.url)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
            }

            val painter = rememberAsyncImagePainter(request)

            // Image takes a ColorFilter instead of a tint; a null tint means no filter, so the
            // loaded image keeps its colors.
            Image(
                painter = painter,
                contentDescription = null,
                modifier = sizedModifier,
                colorFilter = tint?.let { ColorFilter.tint(it) }
            )
        }
    }
}

/**
 * Defaults to red.
 */
@Composable
fun ErrorIcon(
    modifier: Modifier = Modifier,
    tint: Color = Color.Red,
    size: Dp = Dimensions.sdp(24)
) {
    IconComponent(
        icon = IconType.VectorIcon(Icons.Default.Warning),
        modifier = modifier,
        tint = tint,
        size = size
    )
}
