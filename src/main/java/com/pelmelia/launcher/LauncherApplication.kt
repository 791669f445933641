/*
 * Provides the process-wide Coil image loader and runs startup setup. Coil calls newImageLoader
 * when it first needs a loader, getting memory and disk caches plus an HTTP client with 30-second
 * timeouts; onCreate passes the app resources to LayoutEngine before any activity is created.
 */
package com.pelmelia.launcher

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.pelmelia.launcher.util.LayoutEngine
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class LauncherApplication : Application(), ImageLoaderFactory {
    
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // Use 25% of available memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02) // Use 2% of available disk space
                    .build()
            }
            .okHttpClient(createHttpClient())
            .respectCacheHeaders(false)
            .crossfade(true)
            .build()
    }
    
    override fun onCreate() {
        super.onCreate()
        // Initialize LayoutEngine
        LayoutEngine.initialize(resources)
    }
    
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
