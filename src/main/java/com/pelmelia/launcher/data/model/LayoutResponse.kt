package com.pelmelia.launcher.data.model

/**
 * Top-level layout response: status, layout elements, theme and layout metadata.
 */
data class LayoutResponse(
    val status: String = "ok",
    val apps: List<LayoutElement> = emptyList(),
    val config: LayoutTheme = LayoutTheme(),
    val version: String? = null,

    // ── Layout metadata ───────────────────────────────────────────────────────
    val schemaVersion: String? = null,
    val layoutId: String? = null,
    val revision: Int? = null,
    val updatedAt: String? = null,
) {
    /**
     * Alias for [apps].
     */
    val elements: List<LayoutElement> get() = apps

    /**
     * Alias for [apps].
     */
    val layout: List<LayoutElement> get() = apps
}
