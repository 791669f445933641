/*
 * Holds the id, type, package name and download URL of an app download.
 */
package com.pelmelia.launcher.data.model

data class AppDownloadRequest(
    val id: String,
    val type: String,
    val packageName: String,
    val downloadUrl: String
)
