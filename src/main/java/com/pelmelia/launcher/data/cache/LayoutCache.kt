package com.pelmelia.launcher.data.cache

import android.content.Context
import android.content.SharedPreferences

import com.pelmelia.launcher.data.model.LayoutResponse

import java.util.concurrent.TimeUnit

import com.google.gson.Gson

/**
 * LayoutCache - Cache del layout
 */
class LayoutCache(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    private val gson = Gson()
    
    companion object {
        private const val PREFS_NAME = "unitv_layout_cache"
        private const val KEY_LAYOUT = "cached_layout"
        private const val KEY_ETAG = "etag"
        private const val KEY_TIMESTAMP = "cache_timestamp"
        private const val KEY_LAYOUT_ID = "layout_id"
        private const val KEY_REVISION = "revision"
        private const val KEY_THEME = "cached_theme"
        
        // Cache valida per 24 ore
        private val CACHE_TTL_MS = TimeUnit.HOURS.toMillis(24)
    }
    
    fun getCachedLayout(): LayoutResponse? {
        return try {
            // A missing key returns null before parsing. A parse failure is caught below, so a
            // corrupt entry looks the same as an empty cache.
            val json = prefs.getString(KEY_LAYOUT, null) ?: return null
            gson.fromJson(json, LayoutResponse::class.java)
        } catch (e: Exception) {
            null
        }
    }
    
    fun getCachedLayoutId(): String? {
        return prefs.getString(KEY_LAYOUT_ID, null)
    }
    
    fun getCachedRevision(): Int {
        return prefs.getInt(KEY_REVISION, 0)
    }
    
    fun saveLayout(layout: LayoutResponse, etag: String? = null) {
        try {
            prefs.edit()
                .putString(KEY_LAYOUT, gson.toJson(layout))
                .putString(KEY_LAYOUT_ID, layout.layoutId ?: "")
                .putInt(KEY_REVISION, layout.revision ?: 0)
                .putString(KEY_ETAG, etag)
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            // Ignore cache save errors
        }
    }
    
    fun clearCache() {
        // This removes every key, including the timestamp, so afterwards the cache age is
        // Long.MAX_VALUE and the cache is invalid.
        prefs.edit().clear().apply()
    }
    
    /**
     * Verifica se la cache è ancora valida
     */
    fun isCacheValid(): Boolean {
        // A missing timestamp reads as 0, so the age equals the current epoch time and the cache
        // is invalid. A timestamp ahead of the clock gives a negative age, which counts as valid.
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0)
        return System.currentTimeMillis() - timestamp < CACHE_TTL_MS
    }
    
    /**
     * Ottiene l'ETag cached
     */
    fun getCachedETag(): String? {
        return prefs.getString(KEY_ETAG, null)
    }
    
    /**
     * Verifica se c'è un layout nuovo rispetto alla cache
     */
    fun isNewerLayout(layoutId: String?, revision: Int?): Boolean {
        val cachedId = getCachedLayoutId()
        val cachedRevision = getCachedRevision()
        
        // Se l'ID è diverso, è sicuramente un layout nuovo (un ID nullo è salvato come "")
        if (cachedId != (layoutId ?: "")) return true
        
        // Se la revision è maggiore, è un aggiornamento
        return (revision ?: 0) > cachedRevision
    }
    
    /**
     * Ottiene l'età della cache in millisecondi
     */
    fun getCacheAgeMs(): Long {
        val timestamp = prefs.getLong(KEY_TIMESTAMP, 0)
        return if (timestamp > 0) {
            System.currentTimeMillis() - timestamp
        } else {
            Long.MAX_VALUE // Cache mai salvata
        }
    }
    
    /**
     * Prova a ottenere il layout cached se ancora valido
     */
    fun getValidCachedLayout(): LayoutResponse? {
        return if (isCacheValid()) {
            getCachedLayout()
        } else {
            null
        }
    }
    
    /**
     * Verifica se dovrebbe provare a ottenere dati freschi
     */
    fun needsRefresh(): Boolean {
        // Prova a refreshare dopo 5 minuti
        return getCacheAgeMs() > TimeUnit.MINUTES.toMillis(5)
    }
}
