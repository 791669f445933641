package com.pelmelia.launcher.data.model

/**
 * Server connection status
 */
enum class ServerStatus {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal values.
     */
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    ERROR
}
