/*
 * Receives package broadcasts and fires onInstallationComplete once, when the broadcast names the
 * package taken from the APK file name, then unregisters itself.
 */
package com.pelmelia.launcher.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File

class InstallReceiver(
    private val file: File,
    private val onInstallationComplete: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val packageName = file.nameWithoutExtension
        // For a package: URI, the scheme-specific part is the package name.
        if (intent?.data?.schemeSpecificPart == packageName) {
            onInstallationComplete()
            context?.unregisterReceiver(this)
        }
    }
}
