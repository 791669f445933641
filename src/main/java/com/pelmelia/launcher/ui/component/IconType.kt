/*
 * Sealed set of icon sources that IconComponent switches over, one data class per way of loading
 * an image.
 */
package com.pelmelia.launcher.ui.component

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

// ------------------------- ICON TYPE -------------------------

sealed class IconType {

    data class ResourceIcon(@DrawableRes val resourceId: Int) : IconType()

    data class VectorIcon(val imageVector: ImageVector) : IconType()

    /**
     * Holds a live Drawable, loaded through Coil.
     */
    data class DrawableIcon(val drawable: android.graphics.drawable.Drawable) : IconType()

    data class UrlIcon(val url: String) : IconType()
}
