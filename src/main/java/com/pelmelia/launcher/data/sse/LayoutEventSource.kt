/*
 * Keeps a server-sent-events stream open for one device id, parses each event's data as a
 * LayoutResponse with Gson and hands it to onLayoutUpdate. connect() starts the stream, and the
 * listener callbacks set isConnected and report status changes. On failure or close, a new attempt
 * is posted to the main looper after a doubling delay, unless disconnect() has cleared
 * shouldReconnect. reconnectAttempts drives that delay and is reset in onOpen, so a working
 * connection restarts the backoff at the shortest delay.
 */
package com.pelmelia.launcher.data.sse

import android.os.Handler
import android.os.Looper
import com.pelmelia.launcher.data.model.LayoutResponse
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import com.google.gson.Gson

/**
 * Layout Event Source for SSE (Server-Sent Events)
 * 
 * Subscribes to /layout/subscribe?id={DEVICE_ID} endpoint
 * Auto-reconnects with exponential backoff on connection failures
 */
class LayoutEventSource(
    private val deviceId: String,
    private val onLayoutUpdate: (LayoutResponse) -> Unit,
    private val onConnectionStatusChange: ((Boolean) -> Unit)? = null
) {
    companion object {
        private const val TAG = "LayoutSSE"
        /**
         * Read once from a JVM system property when the companion initializes, falling back to the
         * fixed host otherwise.
         */
        private val BASE_URL = System.getProperty("launcher.server") ?: "https://launcher.example"
        private const val INITIAL_RECONNECT_DELAY_MS = 2000L
        private const val MAX_RECONNECT_DELAY_MS = 60000L
        /**
         * With Int.MAX_VALUE, the give-up branch in reconnectWithDelay is reached only after that
         * many back-to-back retries with no successful open.
         */
        private const val MAX_RECONNECT_ATTEMPTS = Int.MAX_VALUE
    }
    
    private val gson = Gson()
    
    /**
     * Built once per instance and reused by every attempt through the factory created in
     * startConnection.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // Infinite timeout for long-lived SSE connection
        .connectTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    
    private var eventSource: EventSource? = null
    /**
     * Only records the latest non-null revision; it does not filter delivery, so repeated
     * revisions still reach onLayoutUpdate.
     */
    private var lastRevision: Int? = null
    private var reconnectAttempts = 0
    private val isConnected = AtomicBoolean(false)
    private val shouldReconnect = AtomicBoolean(true)
    /**
     * Kept so that cancelReconnect can remove a retry that is still pending.
     */
    private var reconnectHandler: Handler? = null
    private var reconnectRunnable: Runnable? = null
    
    /**
     * Connect to SSE stream
     */
    fun connect() {
        if (isConnected.get()) {
            log("Already connected")
            return
        }
        
        // Re-enabled here because an earlier disconnect() may have cleared it.
        shouldReconnect.set(true)
        startConnection()
    }
    
    /**
     * Disconnect from SSE stream
     */
    fun disconnect() {
        // Cleared before cancelling, so any listener callback that arrives afterwards schedules no
        // retry.
        shouldReconnect.set(false)
        cancelReconnect()
        
        eventSource?.cancel()
        eventSource = null
        isConnected.set(false)
        
        log("SSE disconnected")
    }
    
    /**
     * Check if connected
     */
    fun isConnected(): Boolean = isConnected.get()
    
    private fun startConnection() {
        log("Starting SSE connection (attempt ${reconnectAttempts + 1})")
        
        // deviceId is inserted as given, without URL encoding.
        val url = "$BASE_URL/layout/subscribe?id=$deviceId"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()
        
        // Each attempt builds a new source and replaces the previous eventSource reference.
        val factory = EventSources.createFactory(client)
        eventSource = factory.newEventSource(request, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                log("SSE connection opened")
                // Resetting here makes the next failure wait 2000 ms again instead of continuing
                // the longer delays.
                reconnectAttempts = 0
                isConnected.set(true)
                onConnectionStatusChange?.invoke(true)
            }
            
            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                try {
                    log("Layout update received (event type: $type)")

                    // Malformed data throws; the catch below drops just that event and leaves the
                    // stream open.
                    val payload = gson.fromJson(data, LayoutResponse::class.java)

                    val rev = payload.revision
                    if (rev != null && rev != lastRevision) {
                        lastRevision = rev
                        log("New layout revision: $rev")
                    }

                    onLayoutUpdate(payload)
                } catch (e: Exception) {
                    logError("Error parsing SSE data: ${e.message}")
                }
            }
            
            override fun onFailure(
                eventSource: EventSource,
                t: Throwable?,
                response: Response?
            ) {
                // Prefers the throwable's message, then the HTTP status message, so it also covers
                // failures that come with a response but no exception.
                val errorMessage = t?.message ?: response?.message ?: "Unknown error"
                logError("SSE connection failed: $errorMessage")
                isConnected.set(false)
                onConnectionStatusChange?.invoke(false)
                
                if (shouldReconnect.get()) {
                    reconnectWithDelay()
                }
            }
            
            override fun onClosed(eventSource: EventSource) {
                log("SSE connection closed")
                isConnected.set(false)
                onConnectionStatusChange?.invoke(false)
                
                // A clean close from the server is retried exactly like a failure.
                if (shouldReconnect.get()) {
                    reconnectWithDelay()
                }
            }
        })
    }
    
    private fun reconnectWithDelay() {
        // Example: attempt 0 gives 2000 ms and attempt 3 gives 16000 ms. From attempt 5 on,
        // 2000×32 = 64000 ms is capped to 60000 ms. Clamping the shift at 5 also keeps the product
        // from overflowing.
        if (!shouldReconnect.get()) return
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            logError("Max reconnect attempts reached")
            return
        }
        
        // Exponential backoff: 2s, 4s, 8s, 16s, 32s, 60s (max)
        val delay = minOf(
            INITIAL_RECONNECT_DELAY_MS * (1L shl minOf(reconnectAttempts, 5)),
            MAX_RECONNECT_DELAY_MS
        )
        
        reconnectAttempts++
        log("Reconnecting in ${delay}ms (attempt $reconnectAttempts)")
        
        // A fresh Handler replaces the old reference each time, so cancelReconnect can only remove
        // the latest posted runnable.
        reconnectHandler = Handler(Looper.getMainLooper())
        reconnectRunnable = Runnable {
            // Checked again because disconnect() may run between posting and firing.
            if (shouldReconnect.get()) {
                startConnection()
            }
        }
        reconnectHandler?.postDelayed(reconnectRunnable!!, delay)
    }
    
    private fun cancelReconnect() {
        reconnectRunnable?.let { reconnectHandler?.removeCallbacks(it) }
        reconnectHandler = null
        reconnectRunnable = null
    }
    
    private fun log(message: String) {}
    
    private fun logError(message: String) {}
}
