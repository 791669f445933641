/*
 * Robolectric tests of the APK download path and of InstallReceiver. Each download starts a
 * MockWebServer on localhost with one queued reply, runs AppDownloader.downloadApk in a coroutine
 * on the IO dispatcher and waits for that job to end. The tests check the progress steps, the file
 * written under filesDir/apps, that no temp_ files are left in the cache, the error logged for a
 * 404 and for an empty body, and that the receiver acts only for its own package, and only once.
 */
package com.pelmelia.launcher

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.util.Log
import com.pelmelia.launcher.util.AppDownloader
import com.pelmelia.launcher.util.InstallReceiver
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The rules of downloadApkTask and InstallReceiver. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * Where a download for package com.exemplo is expected to land.
     */
    private val apk get() = File(app.filesDir, "apps/com.exemplo.apk")

    /** Downloads what [reply] answers; true when the download completed. */
    private fun download(reply: MockResponse, progress: MutableList<Int> = mutableListOf()): Boolean = MockWebServer().use { server ->
        newProcess()
        server.enqueue(reply)
        // Port 0 lets the system choose a free port, which server.url then includes.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        var completed = false
        val job = CoroutineScope(Dispatchers.IO).launch {
            // Progress values go into the caller's list and only the completion callback sets
            // completed; the installation callback is ignored.
            AppDownloader.downloadApk(app, "com.exemplo", server.url("/a.apk").toString(), { progress += it }, { completed = true }, {})
        }
        waitUntil { job.isCompleted }
        // Read only after the coroutine has ended, so a download that never completed returns
        // false.
        completed
    }

    @Test
    fun progressIsReportedAtEach20PercentUpTo100() {
        val progress = mutableListOf<Int>()
        // A 100,000-byte body is long enough to produce several progress callbacks.
        assertTrue(download(MockResponse().setBody(Buffer().write(ByteArray(100_000))), progress))
        assertEquals(100, progress.last())
        // Each reported value must fall in a higher 20-percent band than the one before: 20, 40,
        // 60, 80, 100 passes, while 20 then 35 fails because 20/20 and 35/20 are both 1.
        assertTrue(progress.toString(), progress.first() >= 20 && progress.zipWithNext().all { (a, b) -> b / 20 > a / 20 })
        assertEquals(100_000L, apk.length())
        // A successful download must leave no temporary file starting with temp_ in cacheDir.
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.startsWith("temp_") })
    }

    @Test
    fun aRefusedOrEmptyDownloadIsReportedAndLeavesNoFile() {
        // The second value of each pair is both the assertion message and the text the logged
        // error must contain.
        for ((reply, why) in listOf(MockResponse().setResponseCode(404) to "404", MockResponse().setBody("") to "empty")) {
            ShadowLog.clear()
            assertFalse(download(reply))
            assertFalse(apk.exists())
            assertTrue(why, ShadowLog.getLogsForTag("AppDownloader").any { it.type == Log.ERROR && it.msg.contains(why) })
        }
    }

    @Test
    fun theInstallReceiverAnswersItsOwnPackageOnce() {
        var installed = 0
        // Registered on the application with the same filter that completeDownload uses.
        app.registerReceiver(InstallReceiver(apk) { installed++ }, IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") })
        fun added(packageName: String) {
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
            // Runs the main looper so the broadcast is delivered before the count is checked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A broadcast for another package must not trigger the callback.
        added("com.outro")
        assertEquals(0, installed)
        added("com.exemplo")
        assertEquals(1, installed)
        added("com.exemplo") // it unregistered itself
        assertEquals(1, installed)
    }
}
