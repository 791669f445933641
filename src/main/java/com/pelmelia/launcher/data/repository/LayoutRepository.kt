/*
 * Talks to a layout server for a launcher device: it fetches and caches the layout, streams live
 * layout changes, and registers the device, sends heartbeats, checks for updates and reports app
 * install status. Each HTTP call runs on one shared OkHttp client under Dispatchers.IO. Live
 * changes arrive through LayoutEventSource, and the current source is kept in eventSource, which
 * subscribeToUpdates, getLayout and unsubscribe replace or clear. Received layouts go to an
 * in-memory layout and ETag pair and, when a Context was given, to a LayoutCache on disk. When the
 * network fails, reads fall back to memory, then disk, then a bundled asset, then a hard-coded
 * layout.
 */
package com.pelmelia.launcher.data.repository

import android.content.Context
import com.pelmelia.launcher.data.cache.LayoutCache
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutResponse
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.data.sse.LayoutEventSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlin.coroutines.resume
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * With a null context there is no disk cache and no asset fallback, so offline reads can end only
 * in memory or the hard-coded layout.
 */
class LayoutRepository(private val context: Context? = null) {
    /**
     * Connect, read and write each time out after 10 seconds, and OkHttp may retry a failed
     * connection on its own before an exception reaches the callers' catch blocks.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val gson = Gson()
    /**
     * Holds the most recently started event source; its writers are not synchronized with one
     * another.
     */
    private var eventSource: LayoutEventSource? = null
    
    private val localCache: LayoutCache? = context?.let { LayoutCache(it) }
    
    data class UpdateResponse(
        val updateAvailable: Boolean,
        val downloadUrl: String,
        val latestVersion: String
    )
    
    companion object {
        @Volatile
        private var instance: LayoutRepository? = null

        /**
         * Uses double-checked locking on the volatile instance. The first caller's context decides
         * the singleton, and later contexts are ignored; the application context is stored rather
         * than the one passed in.
         */
        fun getInstance(context: Context): LayoutRepository {
            return instance ?: synchronized(this) {
                instance ?: LayoutRepository(context.applicationContext).also {
                    instance = it
                }
            }
        }

        private const val TAG = "LayoutRepository"
        private const val CONNECT_TIMEOUT = 10L
        private const val READ_TIMEOUT = 10L
        private const val WRITE_TIMEOUT = 10L
        
        /**
         * Read once, when the companion is first initialized, from the launcher.server system
         * property, with a built-in fallback.
         */
        private val BASE_URL = System.getProperty("launcher.server") ?: "https://server.example"
        private val PUBLIC_API_URL = "$BASE_URL/api/public"
    }

    /**
     * Memory copies of the last layout and its ETag, shared by getLayoutSync, subscribeToUpdates
     * and getCachedOrOfflineResponse; atomic because writes come from IO threads and event
     * callbacks.
     */
    private val cachedETag = AtomicReference<String?>(null)
    private val cachedLayout = AtomicReference<LayoutResponse?>(null)
    
    /**
     * Seeds memory from disk so the first request can send If-None-Match and offline reads have
     * data before any fetch. It must stay below localCache, cachedETag and cachedLayout, since
     * initializers run in declaration order.
     */
    init {
        localCache?.getCachedETag()?.let { cachedETag.set(it) }
        localCache?.getCachedLayout()?.let { cachedLayout.set(it) }
    }
    

    /**
     * Set by getLayoutSync, sendHeartbeat and the event callbacks from the latest outcome,
     * whichever came last; volatile so readers on other threads see the newest value.
     */
    @Volatile
    var isOfflineMode: Boolean = false
        private set
    private var lastErrorTime = 0L
    

    /**
     * Tries the default_layout.json asset first and keeps only its status replaced by
     * errorMessage. Any read or parse exception falls through to a fixed theme with an empty app
     * list and version "1.0".
     */
    private fun createOfflineResponse(errorMessage: String): LayoutResponse {

        context?.let {
            try {
                val jsonStr = it.assets.open("default_layout.json")
                    .bufferedReader()
                    .use { reader -> reader.readText() }
                
                val defaultLayout = gson.fromJson(jsonStr, LayoutResponse::class.java)
                log("Loaded default layout from assets")
                return defaultLayout.copy(status = errorMessage)
            } catch (e: Exception) {
                logError("Error loading default layout from assets", e)
            }
        }

        return LayoutResponse(
            status = errorMessage,
            apps = emptyList(),
            config = LayoutTheme(
                backgroundColor = "#191970",
                cardBackgroundColor = "#1F1F1F",
                cardTextColor = "#FFFFFF",
                cardBorderColor = "#303030"
            ),
            version = "1.0"
        )
    }
    

    /**
     * Order is memory, then disk, then the offline layout. A disk hit is promoted into memory so
     * the next fallback is served from memory. Both cache hits report status "cached", not the
     * error message.
     */
    private fun getCachedOrOfflineResponse(errorMessage: String): LayoutResponse {

        cachedLayout.get()?.let {
            log("Using memory cached layout")
            return it.copy(status = "cached")
        }

        localCache?.let { cache ->
            cache.getCachedLayout()?.let {
                log("Using local cached layout (age: ${cache.getCacheAgeMs() / 1000}s)")
                cachedLayout.set(it)
                return it.copy(status = "cached")
            }
        }

        return createOfflineResponse(errorMessage)
    }
    
    private fun logError(message: String, error: Exception? = null) {
        // Only notes the time of the last error, at most once a minute
        val now = System.currentTimeMillis()
        if (now - lastErrorTime > 60000) {
            lastErrorTime = now
        }
    }

    private fun log(message: String) {

    }

    
    /**
     * Missing JSON fields take defaults, so a body of {} gives false, "" and currentVersion. A
     * non-2xx reply or any exception gives the same no-update result instead of failing.
     */
    suspend fun checkForUpdates(deviceId: String, currentVersion: String): UpdateResponse {
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/v1/update?deviceId=$deviceId&version=$currentVersion")
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val json = JSONObject(response.body?.string() ?: "{}")
                        UpdateResponse(
                            updateAvailable = json.optBoolean("updateAvailable", false),
                            downloadUrl = json.optString("downloadUrl", ""),
                            latestVersion = json.optString("latestVersion", currentVersion)
                        )
                    } else {
                        UpdateResponse(false, "", currentVersion)
                    }
                }
            } catch (e: Exception) {
                logError("Error checking updates", e)
                UpdateResponse(false, "", currentVersion)
            }
        }
    }
    
    /**
     * Suspends until the first layout arrives, then disconnects and resumes with that layout's
     * elements. The lateinit lets the callback refer to source before the assignment completes. An
     * exception while building or connecting resumes with an empty list.
     */
    suspend fun fetchLayout(deviceId: String): List<LayoutElement> = suspendCancellableCoroutine { continuation ->
        try {
            lateinit var source: LayoutEventSource
            source = LayoutEventSource(
                deviceId = deviceId,
                onLayoutUpdate = { layout ->
                    source.disconnect()
                    continuation.resume(layout.elements)
                }
            )
            
            source.connect()
            
            continuation.invokeOnCancellation {
                source.disconnect()
            }
        } catch (e: Exception) {
            logError("Error fetching layout", e)
            continuation.resume(emptyList())
        }
    }
    
    /**
     * Every layout received is emitted. trySend keeps the callback from suspending. The
     * eventSource field is shared with subscribeToUpdates and unsubscribe. Closing this flow
     * disconnects its own source, and clears the field only while it still holds that source.
     */
    fun getLayout(deviceId: String): Flow<List<LayoutElement>> = callbackFlow {    
        val source = LayoutEventSource(deviceId, { layout ->
            trySend(layout.elements)
        })
        eventSource = source
        
        source.connect()
        
        awaitClose {
            source.disconnect()
            if (eventSource === source) eventSource = null
        }
    }


    

    
    /**
     * Sends a conditional GET and returns either a fresh layout, a cached one or an offline one;
     * an exception from the call never escapes this method.
     */
    suspend fun getLayoutSync(deviceId: String): LayoutResponse {
        return withContext(Dispatchers.IO) {
            try {
                log("Fetching layout for device: $deviceId")
                val requestBuilder = Request.Builder()
                    .url("$PUBLIC_API_URL/layout?deviceId=$deviceId")
                
                // The memory ETag wins; disk is read only when memory has none.
                val etag = cachedETag.get() ?: localCache?.getCachedETag()
                if (etag != null) {
                    requestBuilder.header("If-None-Match", etag)
                }
                
                val request = requestBuilder.build()
                val response = client.newCall(request).execute()
                
                // Any HTTP reply, even an error code, clears offline mode; only an exception sets
                // it.
                isOfflineMode = false
                
                // A memory hit reports "ok" and a disk hit reports "cached". Either closes the
                // response, which releases its connection.
                if (response.code == 304) {
                    log("Layout not modified (304), using cache")
                    // If a 304 finds no cache in memory or on disk, it falls through. 304 is
                    // outside 200..299, so isSuccessful is false and the else branch returns the
                    // offline layout with "Server error (304)".
                    cachedLayout.get()?.let { response.close(); return@withContext it.copy(status = "ok") }
                    localCache?.getCachedLayout()?.let { response.close(); return@withContext it.copy(status = "cached") }
                }
                
                // string() reads the whole body and closes it, so the remaining paths need no
                // explicit close.
                val body = response.body?.string()
                if (response.isSuccessful && body != null) {
                    log("Received response: ${body.take(200)}...")
                    
                    // The memory ETag changes only when the header is present, but the disk save
                    // below gets the header even when it is null.
                    response.header("ETag")?.let { newEtag ->
                        cachedETag.set(newEtag)
                        log("Cached ETag: $newEtag")
                    }
                    
                    // A malformed body throws here and lands in the catch, which marks the device
                    // offline and reports "Server offline: …" even though the server answered.
                    val layoutResponse = gson.fromJson(body, LayoutResponse::class.java)
                    cachedLayout.set(layoutResponse)
                    
                    localCache?.saveLayout(layoutResponse, response.header("ETag"))
                    
                    layoutResponse
                } else {
                    logError("Error response: ${response.code} - ${response.message}")
                    getCachedOrOfflineResponse("Server error (${response.code})")
                }
            } catch (e: Exception) {
                logError("Error fetching layout", e)
                isOfflineMode = true
                getCachedOrOfflineResponse("Server offline: ${e.message}")
            }
        }
    }
    
    /**
     * Returns true only for a 2xx reply; any exception gives false.
     */
    suspend fun registerDevice(deviceId: String, deviceName: String, deviceModel: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(
                    mapOf(
                        "deviceId" to deviceId,
                        "name" to deviceName,
                        "model" to deviceModel,
                        "platform" to "android"
                    )
                )
                
                val request = Request.Builder()
                    .url("$PUBLIC_API_URL/device/register")
                    .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                
                client.newCall(request).execute().use { response ->
                    return@withContext response.isSuccessful
                }
            } catch (e: Exception) {
                logError("Error registering device", e)
                false
            }
        }
    }
    
    /**
     * Also the heartbeat of offline mode: a non-2xx reply or an exception sets it, and a 2xx reply
     * clears it.
     */
    suspend fun sendHeartbeat(deviceId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val body = gson.toJson(mapOf("deviceId" to deviceId))
                
                val request = Request.Builder()
                    .url("$PUBLIC_API_URL/device/heartbeat")
                    .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                
                client.newCall(request).execute().use { response ->
                    isOfflineMode = !response.isSuccessful
                    return@withContext response.isSuccessful
                }
            } catch (e: Exception) {
                isOfflineMode = true
                false
            }
        }
    }
    
    /**
     * Disconnects the previous source before starting a new one and returns the new source so the
     * caller can disconnect it. Each update refreshes memory, ETag and disk, clears offline mode
     * and then calls onUpdate. Connection changes are mirrored into isOfflineMode before
     * onConnectionChange runs.
     */
    fun subscribeToUpdates(
        deviceId: String, 
        onUpdate: (LayoutResponse) -> Unit,
        onConnectionChange: ((Boolean) -> Unit)? = null
    ): LayoutEventSource {
        eventSource?.disconnect()
        
        // The ETag is built as "\"<layoutId>-<revision>\"", e.g. layoutId 7 and revision 3 give
        // "\"7-3\"". It is quoted like an HTTP entity tag so it can be sent as If-None-Match.
        // It is kept only when layoutId is non-null; otherwise the disk save stores no ETag.
        val source = LayoutEventSource(
            deviceId = deviceId,
            onLayoutUpdate = { layout ->
                cachedLayout.set(layout)
                layout.layoutId?.let { id ->
                    cachedETag.set("\"$id-${layout.revision}\"")
                }
                localCache?.saveLayout(layout, layout.layoutId?.let { id -> "\"$id-${layout.revision}\"" })
                isOfflineMode = false
                onUpdate(layout)
            },
            onConnectionStatusChange = { connected ->
                isOfflineMode = !connected
                onConnectionChange?.invoke(connected)
            }
        )
        
        eventSource = source
        source.connect()
        return source
    }
    
    /**
     * Disconnects whatever source the field holds, including one started by getLayout; that flow's
     * awaitClose then disconnects it again and finds the field already null.
     */
    fun unsubscribe() {
        eventSource?.disconnect()
        eventSource = null
    }
    /**
     * Unlike the other calls, a non-2xx reply is only logged, while any exception is rethrown to
     * the caller. The path sits directly under BASE_URL, not under the public API prefix.
     */
    suspend fun updateAppStatus(
        deviceId: String,
        packageName: String,
        isInstalled: Boolean
    ) {
        withContext(Dispatchers.IO) {
            try {
                log("Sending app status update: $packageName, installed=$isInstalled")
                
                val json = gson.toJson(
                    mapOf(
                        "deviceId" to deviceId,
                        "packageName" to packageName,
                        "installed" to isInstalled
                    )
                )

                // A null media type becomes an IllegalArgumentException, which the catch below
                // rethrows.
                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                    ?: throw IllegalArgumentException("Invalid media type")
                val request = Request.Builder()
                    .url("$BASE_URL/layout/app-status")
                    .post(json.toRequestBody(mediaType))
                    .build()
                
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        logError("Error updating status: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                logError("Error sending status update", e)
                throw e
            }
        }
    }
}
