/*
 * Launches installed apps by package name and, for missing ones, runs downloadApkTask on the IO
 * dispatcher with the caller's progress and completion callbacks. completeDownload then registers
 * an InstallReceiver for ACTION_PACKAGE_ADDED and opens the system package installer on the
 * downloaded file through a FileProvider content URI. The receiver is registered before the
 * installer starts, so it is already listening when the install broadcast comes. showDownloadError
 * reports failures to the log under the AppDownloader tag.
 */
package com.pelmelia.launcher.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Launches installed apps, and downloads and installs the others.
 */
object AppDownloader {
    /**
     * One client shared by every caller of the object, so OkHttp keeps a single connection pool
     * and thread pool.
     */
    val client = OkHttpClient()

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // only sign of absence used here; the returned info is discarded.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Prefers the TV (leanback) launch intent and falls back to the normal one.
     */
    fun launchApp(context: Context, packageName: String) {
        val packageManager = context.packageManager
        // When both lookups return null the package has no launchable activity, and the call
        // returns without doing anything.
        val intent = packageManager.getLeanbackLaunchIntentForPackage(packageName)
            ?: packageManager.getLaunchIntentForPackage(packageName)
            ?: return
        // Needed because context may be a non-activity context, such as the application, which
        // can't start an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    suspend fun downloadApk(
        context: Context,
        packageName: String,
        url: String,
        onProgress: (Int) -> Unit,
        onComplete: () -> Unit,
        onInstallationComplete: () -> Unit
    ) = withContext(Dispatchers.IO) {
        // withContext moves the work off the caller's thread and returns whatever downloadApkTask
        // returns.
        downloadApkTask(packageName, url, context, onProgress, onComplete, onInstallationComplete)
    }
}

/**
 * Registers an InstallReceiver for the package and hands the APK to the package installer.
 */
internal fun completeDownload(
    onComplete: () -> Unit,
    file: File,
    context: Context,
    packageName: String,
    onInstallationComplete: () -> Unit
) {
    // Called first, so the caller learns the download ended before the installer screen opens.
    onComplete()
    // The "package" scheme is required because package broadcasts carry a package: URI, and a
    // filter with no scheme matches only intents with no data.
    val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED).apply { addDataScheme("package") }
    // Registered on the application context so the receiver outlives any activity that started the
    // download.
    context.applicationContext.registerReceiver(InstallReceiver(file, onInstallationComplete), filter)

    // The authority is this app's package name plus ".provider" and must match a FileProvider
    // declared for the app; a file outside its configured paths makes getUriForFile throw.
    val apkUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Lets the installer read the content URI without any storage permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * Only logs; DownloadTest looks for an ERROR entry under this tag whose message contains the
 * failure text.
 */
internal fun showDownloadError(e: Exception) {
    Log.e("AppDownloader", "Download failed: ${e.message}", e)
}
