package com.pelmelia.launcher.data.model

/**
 * Layout theme configuration matching server's response structure
 */
data class LayoutTheme(
    val backgroundColor: String = "#191970",      // Midnight blue background
    val cardBackgroundColor: String = "#1F1F1F", // Card background
    val cardTextColor: String = "#FFFFFF",       // Card text color
    val cardBorderColor: String? = "#303030",    // Card border color
    val cardBorderWidth: Int = 1,                // Card border width
    val cardCornerRadius: Int = 8,               // Card corner radius
    val backgroundImageUrl: String? = null,      // Background image URL
    val safeAreaPercent: Int = 0,                // Safe area padding as percentage
    val initialFocusId: String? = null          // Initial focus item ID
)
