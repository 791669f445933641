/*
 * Opens the system Settings screen; FLAG_ACTIVITY_NEW_TASK lets the call start it from any
 * context.
 */
package com.pelmelia.launcher.util

import android.content.Context
import android.content.Intent
import android.provider.Settings

object AppUtils {
    fun openSettings(context: Context) {
        val intent = Intent(Settings.ACTION_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
