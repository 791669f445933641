package com.pelmelia.launcher.data.model

import com.pelmelia.launcher.config.LayoutConfig

/**
 * A single element of the launcher layout; [type] tells what kind of element it is.
 */
data class LayoutElement(
    val id: String,
    val type: String,
    val visible: Boolean = true,

    val packageName: String? = null,
    val downloadUrl: String? = null,
    val iconUrl: String? = null,
    val iconSize: Int? = null,

    // ── Positioning ───────────────────────────────────────────────────────────
    val x: Int? = null,
    val y: Int? = null,
    val width: Int? = null,
    val height: Int? = null,

    // ── Visual style ──────────────────────────────────────────────────────────
    val backgroundColor: String? = null,
    val textColor: String? = null,

    // ── Media ─────────────────────────────────────────────────────────────────
    val mediaUrl: String? = null,
    val mediaItems: List<LayoutConfig.MediaItem>? = null,
    val title: String? = null,
    val description: String? = null,
    val fontSize: Int? = null,
    val action: String? = null,

    // ── Text ──────────────────────────────────────────────────────────────────
    val text: String? = null,
    val fontWeight: String? = null,
    val textAlign: String? = null,
    val maxLines: Int? = null,
)
