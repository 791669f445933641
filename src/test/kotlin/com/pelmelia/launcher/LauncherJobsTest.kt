/*
 * Robolectric tests that start the whole launcher, LauncherApplication and MainActivity, against
 * the Stub server and check what it draws, how the remote moves the selection and opens apps, and
 * how downloads, installs, updates, pushed layouts, network changes and restarts are handled.
 * Layouts reach the launcher through Stub.serve or storeServedLayout, and state kept by the stub
 * server, such as appStatus, latestVersion and revision, is read back to check what the launcher
 * reported. Most tests start through startConnected, which waits for the connection text first.
 * close pauses, stops and destroys the launcher after each test.
 */
package com.pelmelia.launcher

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.lifecycle.ViewModelProvider
import com.pelmelia.launcher.data.cache.LayoutCache
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.data.storage.LayoutStorage
import com.pelmelia.launcher.viewmodel.LayoutViewModel
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The jobs that start with the launcher itself: the host starts LauncherApplication and MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class LauncherJobsTest {
    /**
     * Null until a test starts the launcher; reading activity before then throws.
     */
    private var launcher: ActivityController<MainActivity>? = null
    private val activity get() = launcher!!.get()
    /**
     * A getter, so each check reads the screen as it is at that moment.
     */
    private val texts get() = screenTexts(activity)

    @After
    fun close() {
        // The ?. chain skips teardown when no launcher was started;
        // aRestartedLauncherShowsTheLastLayout also calls this midway to end its first run.
        launcher?.pause()?.stop()?.destroy()
    }

    private fun startConnected() {
        launcher = startLauncher()
        // Returns only once some text containing "conectado" is on screen; on failure the message
        // lists every text.
        assertTrue(texts.toString(), waitUntil { texts.contains("conectado") })
    }

    @Test
    fun startDrawsTheBundledLayoutOnTheThemeBackground() {
        isDebugInspectorInfoEnabled = true
        Stub.serve("""{"layoutId":"vazio","apps":[]}""") // nothing from the server: the bundled layout stays
        launcher = startLauncher()
        assertTrue(waitUntil { texts.contains("VÍDEOS") })
        // Formatted with the pt-BR pattern and lowercased, the form the date element is expected
        // to show.
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Locale("pt", "BR"))).lowercase()
        assertTrue(texts.toString(), texts.containsAll(listOf("NAVEGADOR", "LOJA", today)))
        // Some text must look like a clock, two digits, a colon and two digits.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("\\d\\d:\\d\\d")) })
        assertTrue(backgroundColors(activity).contains(Color(0xFF191970)))
    }

    @Test
    fun everyElementTypeOfTheServersLayoutIsDrawn() {
        Stub.serve(DEMO_LAYOUT)
        startConnected()
        // ViewModelProvider keyed to the activity returns the same instance MainActivity uses.
        val viewModel = ViewModelProvider(activity)[LayoutViewModel::class.java]
        // The layout arrives on OkHttp's thread, which sets and stores it, then the theme.
        assertTrue(waitUntil { texts.contains("Pelmelia TV") && viewModel.theme.value.backgroundImageUrl != null })
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "VÍDEOS", "Vídeos", "Atualizar", "Configurações", "Wi-Fi", "Escolha um aplicativo",
            "Logo Pelmelia", "Bem-vindo à sua nova TV", "conectado", "Conectado"
        )))
        // Accepts either of the two texts, whichever is on screen at that moment.
        assertTrue(texts.any { it == "Destaques da semana" || it == "Novos aplicativos" })
        assertTrue(texts.any { it.matches(Regex("\\d\\d:\\d\\d")) })
        assertEquals("$SERVER/media/background.png", viewModel.theme.value.backgroundImageUrl)
    }

    @Test
    fun theRemoteMovesTheSelectionAndEnterOpensTheSelectedApp() {
        storeServedLayout()
        installApp("com.pelmelia.demo.store")
        startConnected()
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER) // Vídeos -> media -> Loja
        assertEquals("com.pelmelia.demo.store", nextStarted()?.component?.packageName)
    }

    @Test
    fun enterOnAMissingAppDownloadsAndInstallsIt() = MockWebServer().use { slowNetwork ->
        // The APK comes slowly enough for the card to show its progress.
        slowNetwork.enqueue(MockResponse().setBody(Buffer().write(ByteArray(131072))).throttleBody(16384, 100, TimeUnit.MILLISECONDS))
        slowNetwork.start(InetAddress.getByName("127.0.0.1"), 0)
        // Only the videos APK URL is pointed at the slow server.
        storeServedLayout(DEMO_LAYOUT.replace("/apps/videos.apk", slowNetwork.url("/videos.apk").toString()))
        startConnected()
        press(activity, KeyEvent.KEYCODE_ENTER) // Vídeos, the initial focus, is not installed
        val seen = mutableSetOf<String>()
        var installer: Intent? = null
        // Every text seen while waiting is collected, so progress texts that show only briefly are
        // still counted after the installer intent appears.
        val started = waitUntil { seen += texts; nextStarted()?.also { installer = it } != null }
        assertTrue(started)
        assertTrue(seen.toString(), seen.contains("Baixando..."))
        assertTrue(seen.toString(), seen.count { it.matches(Regex("\\d+%")) } >= 3) // the progress, in steps
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // The installer got a content URI under the launcher's FileProvider authority.
        assertEquals("com.pelmelia.launcher.provider", installer!!.data!!.authority)
        assertEquals(131072L, File(app.filesDir, "apps/com.pelmelia.demo.videos.apk").length())
        // The downloading text must go away after the installer opens.
        assertTrue(waitUntil { !texts.contains("Baixando...") })

        // Stands in for the system's install broadcast; the launcher must then report the package
        // as installed to the server.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pelmelia.demo.videos")))
        assertTrue(waitUntil { Stub.server.appStatus["$DEVICE_ID/com.pelmelia.demo.videos"] == true })

        // The card reached by down, right, right is expected to be one the launcher can't
        // download, which it reports with a toast.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        assertEquals("App não disponível para download", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun iconsOpenSettingsNetworkAndTheUpdateCheck() {
        // Three icons in one row, 100 px apart: the first has no action, the second names the
        // Wi-Fi settings action, the third the update check.
        storeServedLayout("""{"layoutId":"icones","apps":[
            {"id":"settings","type":"ICON_COMPONENT","visible":true,"x":100,"y":100,"width":30,"height":30,"title":"Configurações","iconUrl":"android.resource://com.pelmelia.launcher/drawable/settings_white"},
            {"id":"rede","type":"ICON_COMPONENT","visible":true,"x":200,"y":100,"width":30,"height":30,"title":"Rede","iconUrl":"android.resource://com.pelmelia.launcher/drawable/wifi_white","action":"android.settings.WIFI_SETTINGS"},
            {"id":"update_status","type":"ICON_COMPONENT","visible":true,"x":300,"y":100,"width":30,"height":30,"title":"Atualizar","iconUrl":"android.resource://com.pelmelia.launcher/drawable/update_white","action":"com.pelmelia.launcher.CHECK_UPDATE"}]}""")
        launcher = startLauncher()
        assertTrue(waitUntil { texts.contains("Rede") })
        // Focus starts on the first element, settings, and with no action it opens the system
        // settings.
        press(activity, KeyEvent.KEYCODE_ENTER)
        assertEquals(android.provider.Settings.ACTION_SETTINGS, nextStarted()?.action)
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER)
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, nextStarted()?.action)

        // Clicked, not pressed; the update icon shows the current version and says it is checking.
        click(activity.window.decorView, "Atualizar")
        assertEquals("Versão atual: 1.0\nVerificando atualizações...", ShadowToast.getTextOfLatestToast())
        // From here Robolectric fails to start any activity no handler resolves, so clicking Rede
        // runs the launcher's failure path.
        shadowOf(app as android.app.Application).checkActivities(true) // nothing handles the network settings now
        click(activity.window.decorView, "Rede")
        assertEquals("Não foi possível abrir", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPushedLayoutReplacesTheScreenAndIsCached() {
        storeServedLayout()
        startConnected()
        // Served while the launcher runs, with the title changed, and it must replace the screen
        // without a restart.
        Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", "Programação nova"))
        assertTrue(waitUntil { texts.contains("Programação nova") })
        // The cached ETag must be the quoted demo-<revision> that the stub sends.
        assertEquals("\"demo-${Stub.server.revision}\"", LayoutCache(app).getCachedETag())
    }

    @Test
    fun aNewerLauncherIsOfferedAndInstalled() {
        // Restored in finally so later tests see version 1.0 even when this one fails.
        Stub.server.latestVersion = "2.0"
        try {
            storeServedLayout()
            startConnected()
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }) // checked 3 s after the start
            val dialog = ShadowDialog.getLatestDialog().window!!.decorView
            assertTrue(screenTexts(activity, dialog).contains("Atualização Disponível"))
            // "Sim" accepts the update, and the installer must then open the launcher's own APK.
            click(dialog, "Sim")
            var installer: Intent? = null
            assertTrue(waitUntil { nextStarted()?.also { installer = it } != null })
            assertEquals("/apps/com.pelmelia.launcher.apk", installer!!.data!!.path)
        } finally {
            Stub.server.latestVersion = "1.0"
        }
    }

    @Test
    fun installsAndRemovalsAreReportedToTheServer() {
        storeServedLayout()
        startConnected()
        // Both the install and the removal broadcast must reach the server, as true and then
        // false, for this device and package.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pelmelia.demo.store")))
        assertTrue(waitUntil { Stub.server.appStatus["$DEVICE_ID/com.pelmelia.demo.store"] == true })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.pelmelia.demo.store")))
        assertTrue(waitUntil { Stub.server.appStatus["$DEVICE_ID/com.pelmelia.demo.store"] == false })

        // With the push stream closed and the backup check at 5 s past, only the refetch after a broadcast brings the new layout.
        waitUntil(6_000)
        // Closes the push stream so that the next layout can only come through the refetch the
        // broadcast triggers.
        LayoutRepository.getInstance(app).unsubscribe()
        Stub.serve(DEMO_LAYOUT.replace("Pelmelia TV", "Depois da instalação").replace("/media/background.png", "/media/slide1.png"))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pelmelia.demo.store")))
        assertTrue(texts.toString(), waitUntil { texts.contains("Depois da instalação") })
        val theme = ViewModelProvider(activity)[LayoutViewModel::class.java].theme.value
        // The new theme's background is shown and the same theme is stored.
        assertEquals("$SERVER/media/slide1.png", theme.backgroundImageUrl)
        assertEquals(theme, LayoutStorage(app).getLastTheme())
    }

    @Test
    fun theNetworkIconFollowsTheConnection() {
        storeServedLayout()
        startConnected()
        // Robolectric's shadow keeps the network callbacks the launcher registered, and they are
        // called directly below.
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        fun announce(transport: Int) {
            val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
            // Each announcement has a single transport, so only one of the two icon labels should
            // remain.
            connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities) }
        }
        announce(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertTrue(waitUntil { texts.contains("Ethernet") && !texts.contains("Wi-Fi") })
        announce(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(waitUntil { texts.contains("Wi-Fi") && !texts.contains("Ethernet") })
    }

    @Test
    fun aRestartedLauncherShowsTheLastLayout() {
        Stub.serve(DEMO_LAYOUT)
        startConnected()
        assertTrue(waitUntil { texts.contains("Pelmelia TV") })
        // Ends the first run; the restarted launcher must show the saved layout at once, with no
        // wait, though the server now sends an empty one.
        close()
        Stub.serve("""{"layoutId":"vazio","apps":[]}""")
        startConnected()
        assertTrue(texts.contains("Pelmelia TV"))
    }
}
