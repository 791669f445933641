/*
 * Carries the status, message and optional file path returned for a download.
 */
package com.pelmelia.launcher.data.model

data class AppDownloadResponse(
    val status: String,
    val message: String,
    val filePath: String?
)
