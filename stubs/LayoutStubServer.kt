// Stand-in for the launcher's layout server, which can't be had here: a small Javalin server written
// from the app's calls alone. It serves the layout of a JSON file (ETag "<layoutId>-<revision>", 304
// on If-None-Match), pushes it over server-sent events and WebSocket each time the file changes,
// records registered devices, heartbeats and the devices' app states, answers update checks and serves
// the files of static/ (stand-in APKs and placeholder images).
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.sse.SseClient
import io.javalin.http.staticfiles.Location
import io.javalin.websocket.WsContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LayoutStubServer(
    private val layoutFile: File,
    @Volatile var latestVersion: String = "1.0",
    private val staticDir: File = File(layoutFile.absoluteFile.parentFile, "static"),
) {
    /** deviceId -> what it sent when it registered */
    val devices = ConcurrentHashMap<String, JsonObject>()
    /** "deviceId/packageName" -> installed */
    val appStatus = ConcurrentHashMap<String, Boolean>()
    @Volatile var revision = 0
        private set

    private val gson = Gson()
    private val sseClients = CopyOnWriteArrayList<SseClient>()
    private val wsClients = ConcurrentHashMap<String, WsContext>()
    private val watcher = Executors.newSingleThreadScheduledExecutor { Thread(it, "layout-watcher") }
    @Volatile private var layoutText = ""
    private lateinit var app: Javalin

    fun start(port: Int, host: String = "127.0.0.1"): LayoutStubServer {
        reloadLayout()
        app = Javalin.create { config ->
            config.showJavalinBanner = false
            config.http.disableCompression() // keeps Content-Length, which the app's download progress needs
            config.staticFiles.add(staticDir.absolutePath, Location.EXTERNAL)
        }
        app.get("/api/public/layout") { ctx ->
            if (ctx.header("If-None-Match") == etag()) {
                ctx.status(304)
            } else {
                ctx.header("ETag", etag()).contentType("application/json").result(layoutJson(ctx.host()))
            }
        }
        app.get("/layout") { ctx -> ctx.contentType("application/json").result(layoutJson(ctx.host())) }
        app.sse("/layout/subscribe") { client ->
            client.keepAlive()
            client.onClose { sseClients.remove(client) }
            sseClients += client
            client.sendEvent("layout", layoutJson(client.ctx().host()))
        }
        app.ws("/ws/layout") { ws ->
            ws.onConnect { ctx ->
                wsClients[ctx.sessionId()] = ctx
                ctx.send(layoutJson(ctx.host()))
            }
            ws.onClose { ctx -> wsClients.remove(ctx.sessionId()) }
        }
        app.post("/api/public/device/register") { ctx ->
            val body = JsonParser.parseString(ctx.body()).asJsonObject
            val deviceId = body.get("deviceId")?.asString
            if (deviceId == null) {
                ctx.status(400)
            } else {
                devices[deviceId] = body
                ctx.contentType("application/json").result("""{"status":"ok"}""")
            }
        }
        app.post("/api/public/device/heartbeat") { ctx ->
            val deviceId = JsonParser.parseString(ctx.body()).asJsonObject.get("deviceId")?.asString
            ctx.status(if (deviceId != null && devices.containsKey(deviceId)) 200 else 404)
        }
        app.get("/api/v1/update") { ctx ->
            val reply = mapOf(
                "updateAvailable" to (compareVersions(latestVersion, ctx.queryParam("version") ?: "0") > 0),
                "latestVersion" to latestVersion,
                "downloadUrl" to "http://${ctx.host()}/apps/launcher.apk"
            )
            ctx.contentType("application/json").result(gson.toJson(reply))
        }
        app.post("/layout/app-status") { ctx ->
            val body = JsonParser.parseString(ctx.body()).asJsonObject
            appStatus["${body.get("deviceId").asString}/${body.get("packageName").asString}"] = body.get("installed").asBoolean
            ctx.contentType("application/json").result("""{"status":"ok"}""")
        }
        app.start(host, port)
        watcher.scheduleWithFixedDelay({
            try {
                if (reloadLayout()) pushLayout()
            } catch (e: Exception) {
                println("Layout not pushed: $e") // an unreadable file is answered with 500 until it is mended
            }
        }, 300, 300, TimeUnit.MILLISECONDS)
        return this
    }

    fun stop() {
        watcher.shutdownNow()
        app.stop()
    }

    /** Reads the layout file; a changed file raises the revision. */
    @Synchronized
    private fun reloadLayout(): Boolean {
        val text = layoutFile.readText()
        if (text == layoutText) return false
        layoutText = text
        revision++
        return true
    }

    private fun pushLayout() {
        sseClients.forEach { client -> client.sendEvent("layout", layoutJson(client.ctx().host())) }
        wsClients.values.forEach { ctx -> ctx.send(layoutJson(ctx.host())) }
    }

    private fun layoutId(): String =
        JsonParser.parseString(layoutText).asJsonObject.get("layoutId")?.asString ?: "layout"

    private fun etag() = "\"${layoutId()}-$revision\""

    /** The layout as a LayoutResponse; download URLs of this server's own files become absolute. */
    private fun layoutJson(host: String?): String {
        val layout = JsonParser.parseString(layoutText).asJsonObject
        layout.addProperty("status", "ok")
        layout.addProperty("layoutId", layoutId())
        layout.addProperty("revision", revision)
        layout.getAsJsonArray("apps")?.forEach { element ->
            val app = element.asJsonObject
            val url = app.get("downloadUrl")?.asString
            if (url != null && url.startsWith("/")) app.addProperty("downloadUrl", "http://$host$url")
        }
        return gson.toJson(layout)
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}

/** Starts the stand-in: [port] [layout file] [latest launcher version]. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val layout = File(args.getOrNull(1) ?: "stubs/layout.json")
    LayoutStubServer(layout, args.getOrNull(2) ?: "1.0").start(port)
    println("Layout server on http://127.0.0.1:$port serving ${layout.path}")
}
