package com.pelmelia.launcher.data.model

/**
 * LayoutConfig - Colori e stile
 */
data class LayoutConfig(
    val backgroundColor: String = "#000000",
    val cardBackgroundColor: String = "#1F1F1F",
    val cardTextColor: String = "#FFFFFF",
    val cardBorderColor: String? = null,
    val cardBorderWidth: Int = 0,
    val cardCornerRadius: Int = 8
)
