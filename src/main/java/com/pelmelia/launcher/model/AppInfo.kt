/*
 * Holds one app's package, name, optional icon, download and update URLs, and its install and
 * update flags.
 */
package com.pelmelia.launcher.model

data class AppInfo(
    val id: String,
    val packageName: String,
    val name: String,
    val iconUrl: String? = null,
    val downloadUrl: String? = null,
    val updateUrl: String? = null,
    val updateAvailable: Boolean = false,
    val isInstalled: Boolean = false
)
