package com.pelmelia.launcher.data.model

/**
 * Layout Data Models
 */
enum class ElementType {
    /**
     * APP_CARD is the only element type defined here.
     */
    APP_CARD
}
