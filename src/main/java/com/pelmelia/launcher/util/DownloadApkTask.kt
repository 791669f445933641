/*
 * Downloads an APK over HTTP into a timestamped temp file in the cache directory, then copies it
 * to apps/<packageName>.apk under filesDir and passes it to completeDownload on the main thread.
 * Progress goes to onProgress on the main thread in steps of about 20 percent. Any exception goes
 * to showDownloadError on the main thread instead. The finally block closes the stream and deletes
 * the temp file on both paths.
 */
package com.pelmelia.launcher.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun CoroutineScope.downloadApkTask(
    packageName: String,
    url: String,
    context: Context,
    onProgress: (Int) -> Unit,
    onComplete: () -> Unit,
    onInstallationComplete: () -> Unit
) {
    // Declared outside the try so the finally block can still close it if the read loop throws.
    var outputStream: FileOutputStream? = null
    var tempFile: File? = null
    try {
        tempFile = File(context.cacheDir, "temp_${packageName}_${System.currentTimeMillis()}.apk")

        val appDir = File(context.filesDir, "apps")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }

        val file = File(appDir, "$packageName.apk")

        // An old copy is removed first, because copyTo without overwrite fails when the target
        // already exists.
        if (file.exists()) {
            file.delete()
        }

        val request = Request.Builder().url(url).build()

        AppDownloader.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Unexpected response code: ${response.code}")
            }

            // This is -1 when the server sends no length, and then no progress is ever reported.
            val totalBytes = response.body?.contentLength() ?: -1L
            val inputStream = response.body?.byteStream()

            if (inputStream != null) {
                inputStream.use { input ->
                    outputStream = FileOutputStream(tempFile)
                    val buffer = ByteArray(8192)
                    var downloadedBytes = 0L
                    var lastProgress = 0

                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break

                        outputStream?.write(buffer, 0, bytesRead)
                        outputStream?.flush()
                        downloadedBytes += bytesRead

                        if (totalBytes > 0) {
                            val progress = (downloadedBytes * 100 / totalBytes).toInt()
                            // For example, 4,200 of 10,000 bytes gives 42, and with lastProgress
                            // at 20 it reports 42. A final 100 is always reported.
                            if (progress >= lastProgress + 20 || progress == 100) {
                                withContext(Dispatchers.Main) {
                                    onProgress(progress)
                                }
                                // Rounding down to a multiple of 20 sets the next report at the
                                // next 20-percent boundary, so 42 becomes 40 and the next report
                                // comes at 60 or more.
                                lastProgress = (progress / 20) * 20
                            }
                        }
                    }
                    outputStream?.flush()
                    Log.d("AppDownloader", "Download completed, total bytes written: $downloadedBytes")
                }
            }
        }

        // Errors while closing the output stream are ignored
        try {
            outputStream?.flush()
            outputStream?.close()
            outputStream = null
        } catch (e: Exception) {
        }

        // Verify temp file was created
        if (!tempFile.exists()) {
            throw IOException("Temp file was not created")
        }
        // A zero-length body counts as a failure rather than producing an empty APK.
        if (tempFile.length() == 0L) {
            tempFile.delete()
            throw IOException("Downloaded file is empty")
        }

        // Copy temp file to final destination
        tempFile.copyTo(file)
        tempFile.delete()

        if (!file.exists()) {
            throw IOException("Final file was not created")
        }

        withContext(Dispatchers.Main) {
            completeDownload(onComplete, file, context, packageName, onInstallationComplete)
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showDownloadError(e)
        }
    } finally {
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }
        try {
            // This runs after a successful copy as well, when the file is already gone.
            tempFile?.delete()
        } catch (e: Exception) {
        }
    }
}
