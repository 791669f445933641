/*
 * Runs LayoutRepository, RetrofitClient, LayoutWebSocket and LayoutEventSource against the local
 * layout server that Stub starts, and checks what each returns or delivers. Stub.serve rewrites
 * the layout file and waits until the server's revision changes, so pushes and ETags follow each
 * edit. Stub.down stops the server for the length of a block and then starts it again, which
 * drives the offline and reconnect cases. waitUntil runs the main looper while a test waits for
 * asynchronous results.
 */
package com.pelmelia.launcher

import com.pelmelia.launcher.data.api.RetrofitClient
import com.pelmelia.launcher.data.cache.LayoutCache
import com.pelmelia.launcher.data.model.LayoutResponse
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.data.sse.LayoutEventSource
import com.pelmelia.launcher.data.websocket.LayoutWebSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that talk to the layout server, and the rules of the repository and the event source. */
@RunWith(RobolectricTestRunner::class)
class LayoutServerTest {
    /**
     * Earlier tests leave other layouts in the served file, so each test starts from DEMO_LAYOUT;
     * the first use of Stub.server also starts the server.
     */
    @Before
    fun serveTheDemoLayout() = Stub.serve(DEMO_LAYOUT)

    private fun fetch(repository: LayoutRepository) = runBlocking { repository.getLayoutSync(DEVICE_ID) }

    @Test
    fun theBackupFetchAnswersFromTheServerThenFromMemoryOn304() {
        val repository = LayoutRepository(app)
        val first = fetch(repository)
        assertEquals("ok", first.status)
        assertEquals("Pelmelia TV", first.apps.first().text)
        // The server's ETag is the quoted "<layoutId>-<revision>", so the cached value must match
        // the revision that the server holds now.
        assertEquals("\"demo-${Stub.server.revision}\"", LayoutCache(app).getCachedETag())
        // The layout is unchanged, so the server's ETag is unchanged too; the answer must still
        // read "ok" and equal the first.
        val second = fetch(repository)
        assertEquals("ok", second.status)
        assertEquals(first, second)
    }

    @Test
    fun a304WithNothingInMemoryIsServedFromDisk() {
        // This instance is created before the disk cache is filled, so it holds no layout in
        // memory.
        val startedEmpty = LayoutRepository(app)
        fetch(LayoutRepository(app)) // another instance fills the disk cache and its ETag
        val fromDisk = fetch(startedEmpty)
        assertEquals("cached", fromDisk.status)
        assertEquals("demo", fromDisk.layoutId)
    }

    @Test
    fun aServerErrorServesTheCacheAndStaysOnline() {
        val repository = LayoutRepository(app)
        fetch(repository)
        Stub.serve("{ not a layout") // the server answers 500
        val answer = fetch(repository)
        assertEquals("cached", answer.status)
        assertEquals("demo", answer.layoutId)
        assertFalse(repository.isOfflineMode)
    }

    @Test
    fun offlineFallsBackToTheCacheThenTheBundledLayoutThenTheBuiltInTheme() {
        // A repository built with null has no context, so any cached answer it gives can only come
        // from memory.
        val withMemory = LayoutRepository(null).also { fetch(it) }
        Stub.down {
            val cached = fetch(withMemory)
            assertEquals("cached", cached.status)
            assertTrue(withMemory.isOfflineMode)

            // A repository with a context but nothing fetched has no cached layout and falls back
            // to the bundled one, whose layoutId is "default".
            val bundled = fetch(LayoutRepository(app))
            assertEquals("default", bundled.layoutId)
            assertTrue(bundled.status, bundled.status.startsWith("Server offline"))

            // With neither memory nor a context, the result is an empty app list in the built-in
            // background colour.
            val builtIn = fetch(LayoutRepository(null))
            assertTrue(builtIn.apps.isEmpty())
            assertEquals("#191970", builtIn.config.backgroundColor)

            // Offline, the update check reports no update and hands back the version that was
            // passed in.
            val update = runBlocking { withMemory.checkForUpdates(DEVICE_ID, "1.0") }
            assertEquals(LayoutRepository.UpdateResponse(false, "", "1.0"), update)
        }
    }

    @Test
    fun devicesRegisterAndSendHeartbeats() {
        val repository = LayoutRepository(app)
        assertTrue(runBlocking { repository.registerDevice(DEVICE_ID, "tv", "modelo") })
        // The server stores each registration body whole, keyed by deviceId, so the sent model can
        // be read back.
        assertEquals("modelo", Stub.server.devices[DEVICE_ID]!!.get("model").asString)
        assertTrue(runBlocking { repository.sendHeartbeat(DEVICE_ID) })
        assertFalse(repository.isOfflineMode)
    }

    @Test
    fun aRefusedHeartbeatSetsOfflineMode() {
        val repository = LayoutRepository(app)
        // The server answers 404 to a heartbeat from an unregistered deviceId.
        assertFalse(runBlocking { repository.sendHeartbeat("desconhecido") })
        assertTrue(repository.isOfflineMode)
    }

    @Test
    fun theLayoutApiReturnsTheServersLayout() {
        val layout = runBlocking { RetrofitClient.layoutApi.getLayout(DEVICE_ID) }
        assertEquals("demo", layout.layoutId)
        assertEquals("Pelmelia TV", layout.apps.first().text)
    }

    @Test
    fun theWebSocketHandsOnEveryLayout() {
        val received = LinkedBlockingQueue<LayoutResponse>()
        // The server sends the layout as soon as the socket connects, so the first poll needs no
        // push.
        val socket = LayoutWebSocket(DEVICE_ID) { received.put(it) }
        socket.connect()
        assertEquals("demo", received.poll(10, TimeUnit.SECONDS)?.layoutId)
        // Changing layoutId changes the file; the server checks the file every 300 ms and pushes
        // it to each open socket.
        Stub.serve(DEMO_LAYOUT.replace("\"demo\"", "\"outro\""))
        assertEquals("outro", received.poll(10, TimeUnit.SECONDS)?.layoutId)
        socket.disconnect()

        // Disconnected during the 5 s pause after a failure, a socket opens no new connection.
        val late = LinkedBlockingQueue<LayoutResponse>()
        val failed = LayoutWebSocket(DEVICE_ID) { late.put(it) }
        // Disconnecting after 2 s falls inside the 5 s pause; the server is running again when the
        // 8 s poll starts.
        Stub.down { failed.connect(); Thread.sleep(2_000); failed.disconnect() }
        assertNull(late.poll(8, TimeUnit.SECONDS))
    }

    @Test
    fun sseFetchGivesTheFirstLayoutAndTheFlowEveryPushedOne() {
        val repository = LayoutRepository(app)
        // The server sends a "layout" event as soon as a client subscribes, which completes this
        // fetch.
        val first = runBlocking { withTimeout(10_000) { repository.fetchLayout(DEVICE_ID) } }
        assertEquals("Pelmelia TV", first.first().text)

        // The one-shot source is closed: its next push must not cut the flow's source.
        val next = mapOf("Pelmelia TV" to "Segunda", "Segunda" to "Terceira")
        val pushed = runBlocking(Dispatchers.IO) {
            withTimeout(15_000) {
                // Each layout received serves the next text in the map; "Terceira" has no
                // successor, so the chain stops at three layouts.
                repository.getLayout(DEVICE_ID).take(3)
                    .onEach { layout -> next[layout.first().text]?.let { Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", it)) } }
                    .toList()
            }
        }
        assertEquals(listOf("Pelmelia TV", "Segunda", "Terceira"), pushed.map { it.first().text })

        // A flow closed after subscribeToUpdates took the shared field leaves the subscription open.
        val subscribed = LinkedBlockingQueue<LayoutResponse>()
        runBlocking(Dispatchers.IO) {
            // first() ends the flow after its first layout; by then subscribeToUpdates has run
            // inside onEach.
            withTimeout(15_000) { repository.getLayout(DEVICE_ID).onEach { repository.subscribeToUpdates(DEVICE_ID, { subscribed.put(it) }) }.first() }
        }
        Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", "Quarta"))
        assertTrue(waitUntil(30_000) { subscribed.any { it.apps.first().text == "Quarta" } })
        repository.unsubscribe()
    }

    @Test
    fun aBadPayloadIsDroppedAndTheStreamStaysOpen() {
        val received = LinkedBlockingQueue<LayoutResponse>()
        val source = LayoutEventSource(DEVICE_ID, { received.put(it) })
        source.connect()
        assertTrue(waitUntil(30_000) { received.poll() != null }) // a failed first attempt retries on the main looper
        Stub.serve("""{"layoutId":"ruim","config":5,"apps":[]}""") // config is no theme
        Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", "Depois"))
        assertEquals("Depois", received.poll(10, TimeUnit.SECONDS)?.apps?.first()?.text)
        // The malformed layout never reached the queue, and the source stayed connected after it.
        assertTrue(received.isEmpty() && source.isConnected())
        source.disconnect()
    }

    @Test
    fun aClosedStreamReconnectsUntilDisconnected() {
        val received = LinkedBlockingQueue<LayoutResponse>()
        val states = CopyOnWriteArrayList<Boolean>()
        val source = LayoutEventSource(DEVICE_ID, { received.put(it) }, { states += it })
        source.connect()
        // Retries run on the main looper, 2, 4, 8 and 16 s apart: each wait runs the looper through all four.
        assertTrue(waitUntil(30_000) { received.poll() != null })
        // While the server is down, the state callback must report false within 5 s.
        Stub.down { assertTrue(waitUntil(5_000) { states.lastOrNull() == false }) }
        assertTrue(waitUntil(30_000) { received.isNotEmpty() && source.isConnected() })

        source.disconnect()
        received.clear()
        Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", "Depois"))
        waitUntil(3_000)
        assertNull(received.poll())
        assertFalse(source.isConnected())
    }
}
