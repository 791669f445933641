/*
 * Builds a default home layout as a plain map of status, version and a list of element maps, one
 * APP_CARD per entry in LayoutConfig.DEFAULT_APPS. Each element keeps its reference-layout id,
 * position, size and package name unconverted. If building the list throws, a single-card layout
 * with fixed coordinates is returned instead, still with status ok.
 */
package com.pelmelia.launcher.util

import android.content.Context
import com.pelmelia.launcher.config.LayoutConfig
import com.google.gson.Gson

class LayoutManager(private val context: Context) {
    private val gson = Gson()

    fun getDefaultLayout(): Map<String, Any> {
        return try {
            val defaultElements = LayoutConfig.DEFAULT_APPS.map { config ->
                mapOf(
                    "id" to config.id,
                    "type" to "APP_CARD",
                    "x" to config.x,
                    "y" to config.y,
                    "width" to config.width,
                    "height" to config.height,
                    "packageName" to config.packageName
                )
            }
            mapOf("status" to "ok", "layout" to defaultElements, "version" to "1.0")
        } catch (e: Exception) {
            // Fallback layout with only the settings card
            mapOf(
                "status" to "ok",
                "layout" to listOf(mapOf(
                    "id" to "settings",
                    "type" to "APP_CARD",
                    "x" to 75, "y" to 25, "width" to 150, "height" to 150,
                    "packageName" to "com.android.tv.settings"
                )),
                "version" to "1.0"
            )
        }
    }
}
