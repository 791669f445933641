/*
 * Keeps a WebSocket open to the layout endpoint for one device and passes each parsed layout
 * message to onLayoutUpdate. The volatile webSocket field is shared between the calling thread and
 * the listener thread. disconnect clears this field, and reconnect runs connect again only while
 * the field is still set.
 */
package com.pelmelia.launcher.data.websocket

import com.pelmelia.launcher.data.model.LayoutResponse

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import com.google.gson.Gson

class LayoutWebSocket(
    private val deviceId: String,
    private val onLayoutUpdate: (LayoutResponse) -> Unit
) {
    companion object {
        private val WS_URL = (System.getProperty("launcher.server") ?: "https://api.example")
            .replace("http://", "ws://")
            .replace("https://", "wss://")
    }

    /**
     * A zero read timeout disables the read timeout, so a socket that stays idle between layout
     * pushes is not dropped.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @Volatile
    private var webSocket: WebSocket? = null
    private val gson = Gson()

    fun connect() {
        val request = Request.Builder()
            .url("$WS_URL/ws/layout?deviceId=$deviceId")
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Malformed JSON, or a null result rejected by !!, is swallowed here, so
                    // onLayoutUpdate is never called for bad messages.
                    val layoutData = gson.fromJson(text, LayoutResponse::class.java)
                    onLayoutUpdate(layoutData!!)
                } catch (e: Exception) {
                    // Ignore parse errors
                }
            }

            // Every failure opens a new connection after a 5 second pause, unless disconnect() ran.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                reconnect()
            }
        })
    }

    private fun reconnect() {
        Thread.sleep(5000)
        // The field is read after the pause, so a disconnect() that runs during the sleep still
        // stops the reconnect.
        if (webSocket != null) connect()
    }

    fun disconnect() {
        // 1000 is the WebSocket normal-closure status code.
        webSocket?.close(1000, "Closing connection")
        webSocket = null
    }
}
