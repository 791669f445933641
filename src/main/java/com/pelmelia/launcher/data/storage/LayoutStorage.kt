/*
 * Persists the last layout list and theme as Gson JSON strings in a private SharedPreferences
 * file. saveLayout also stores the save time, which getLastUpdateTime returns. hasCachedData
 * checks only the layout key. Readers fall back to an empty list or null when a key is missing or
 * its JSON fails to parse, and clearCache removes all three keys at once.
 */
package com.pelmelia.launcher.data.storage

import android.content.Context
import android.content.SharedPreferences

import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme

import com.google.gson.Gson

class LayoutStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private const val TAG = "LayoutStorage"
        private const val PREFS_NAME = "layout_prefs"
        private const val KEY_LAYOUT = "last_layout"
        private const val KEY_THEME = "last_theme"
        private const val KEY_LAST_UPDATE = "last_update_time"
    }

    fun saveLayout(layout: List<LayoutElement>) {
        val layoutJson = gson.toJson(layout)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this call sees the new layout.
        prefs.edit()
            .putString(KEY_LAYOUT, layoutJson)
            .putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
            .apply()
    }

    fun saveTheme(theme: LayoutTheme) {
        val themeJson = gson.toJson(theme)
        prefs.edit().putString(KEY_THEME, themeJson).apply()
    }

    fun getLastLayout(): List<LayoutElement> {
        val layoutJson = prefs.getString(KEY_LAYOUT, null) ?: return emptyList()
        return try {
            // A stored JSON null makes fromJson return null, and !! turns that into an exception
            // that the catch below handles, so callers get an empty list.
            gson.fromJson(layoutJson, LastLayoutTypeToken())!!
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getLastTheme(): LayoutTheme? {
        val themeJson = prefs.getString(KEY_THEME, null) ?: return null
        return try {
            gson.fromJson(themeJson, LayoutTheme::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns 0 when no layout has been saved since the last clearCache.
     */
    fun getLastUpdateTime(): Long = prefs.getLong(KEY_LAST_UPDATE, 0L)

    fun hasCachedData(): Boolean = prefs.contains(KEY_LAYOUT)

    fun clearCache() {
        prefs.edit().clear().apply()
    }
}
