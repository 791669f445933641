/*
 * Holds the launcher's built-in home-screen layout as plain data: a theme with colour and
 * card-border defaults, and a list of components each placed by x, y, width and height. The three
 * data classes nest, with AppConfig carrying an optional list of MediaItem entries for rotating
 * media. resourceUrl turns drawable names into android.resource URIs for the icon fields.
 * DEFAULT_THEME and DEFAULT_APPS are built from these types when the object is first used, and
 * they cannot be changed afterwards: every property is a val and listOf returns a read-only list.
 */
package com.pelmelia.launcher.config

/**
 * Because this is a Kotlin object, its vals are created once, on first access, and every caller
 * shares them.
 */
object LayoutConfig {

    /**
     * Colours are hex strings, and every field has a default, so ThemeConfig() alone yields the
     * full theme stored in DEFAULT_THEME. Border width and corner radius are plain integers, and
     * no unit is stated here.
     */
    data class ThemeConfig(
        val backgroundColor: String = "#191970",
        val cardBackgroundColor: String = "",
        val cardTextColor: String = "#FFFFFF",
        val cardBorderColor: String = "#303030",
        val cardBorderWidth: Int = 1,
        val cardCornerRadius: Int = 8
    )

    /**
     * Only id and the four geometry values lack defaults, so each entry must give an id plus x, y,
     * width and height. type is a free string, so a misspelt value is not caught at compile time.
     * In DEFAULT_APPS, mediaItems is filled only for MEDIA_CARD, action only for ICON_COMPONENT
     * and downloadUrl only for APP_CARD. Colour fields are given as eight-digit forms such as
     * "#00000000" as well as six-digit ones.
     */
    data class AppConfig(
        val id: String,
        val type: String = "APP_CARD", // APP_CARD, MEDIA_CARD, TIME_COMPONENT, DATE_COMPONENT, ICON_COMPONENT, CONNECTION_STATUS
        val packageName: String? = null,
        val downloadUrl: String? = null,
        val iconUrl: String? = null,
        val iconSize: Int = 48,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val backgroundColor: String? = "#363636",
        val textColor: String? = "#FFFFFF",
        val mediaUrl: String? = null,
        val mediaItems: List<MediaItem>? = null,
        val title: String? = null,
        val description: String? = null,
        val fontSize: Int? = null,
        val action: String? = null // Para ICON_COMPONENT actions
    )

    /**
     * duration defaults to 5000 and scaleType to "crop". Both entries in DEFAULT_APPS pass 5000
     * explicitly, with empty title and description.
     */
    data class MediaItem(
        val url: String,
        val title: String? = null,
        val description: String? = null,
        val duration: Long = 5000,
        val scaleType: String = "crop"
    )

    // Helper function to generate resource URLs
    fun resourceUrl(drawableName: String): String {
        return "android.resource://com.pelmelia.launcher/drawable/$drawableName"
    }

    /**
     * Takes every ThemeConfig default, e.g. background "#191970" with card borders of width 1 and
     * corner radius 8.
     */
    val DEFAULT_THEME = ThemeConfig()

    /**
     * Entries in list order: time and date text near the top, a connection-status text at x=1120,
     * and three 30x30 icons on the y=160 row at x=910, 960 and 1010, spaced 50 apart. Next come a
     * 595x300 media card at x=440 beside the 192x300 UniTV card at x=230, then four 192x192 app
     * cards on the y=505 row at x=230, 440, 640 and 840. For example, the media card spans x 440
     * to 1035 and the last bottom card ends at 840+192=1032, so both card rows end near the same
     * right edge.
     */
    val DEFAULT_APPS = listOf(
        // Componentes de Tempo e Data no topo
        AppConfig(
            id = "time",
            type = "TIME_COMPONENT",
            x = 310,
            y = 140,
            width = 100,
            height = 30,
            textColor = "#FFFFFF",
            fontSize = 20
        ),
        AppConfig(
            id = "date",
            type = "DATE_COMPONENT",
            x = 250,
            y = 170, // Below time
            width = 300,
            height = 30,
            textColor = "#FFFFFF",
            fontSize = 18
        ),
        // Status de conexão Ethernet no canto direito
        AppConfig(
            id = "connection_status",
            type = "CONNECTION_STATUS",
            iconSize = 24,
            x = 1120,
            y = 5,
            width = 200,
            height = 30,
            textColor = "#FFFFFF",
            fontSize = 18
        ),
        // Ícone de verificação de update no canto direito
        AppConfig(
            id = "update_status",
            type = "ICON_COMPONENT",
            iconUrl = resourceUrl("update_white"), // Ícone de update
            iconSize = 32,
            x = 910, // Próximo ao ethernet status icon (x=960)
            y = 160, // Centralizado com Ethernet status icon
            width = 30,
            height = 30,
            backgroundColor = "#00000000",
            action = "com.pelmelia.launcher.CHECK_UPDATE"
        ),
        // Ícone de Ethernet no canto direito da linha intermediária
        AppConfig(
            id = "connection_status",
            type = "ICON_COMPONENT",
            packageName = "com.android.tv.settings",
            iconUrl = resourceUrl("ethernet_white"), // Ícone de ethernet
            iconSize = 32,
            x = 960, // Alinhado ao ícone de configurações
            y = 160, // Centralizado com ícone de configurações
            width = 30,
            height = 30,
            backgroundColor = "#00000000",
            action = "android.settings.WIFI_SETTINGS"
        ),
        // Ícone de configurações no canto direito da linha intermediária
        AppConfig(
            id = "settings",
            type = "ICON_COMPONENT",
            packageName = "com.android.tv.settings",
            iconUrl = resourceUrl("settings_white"), // Configurado ícone específico
            iconSize = 32,
            x = 1010, // Canto direito da linha intermediária
            y = 160, // Linha intermediária
            width = 30,
            height = 30,
            backgroundColor = "#00000000" // Transparente
        ),
        // Card de mídia no centro
        AppConfig(
            id = "media1",
            type = "MEDIA_CARD",
            x = 440,
            y = 190,
            width = 595,
            height = 300,
            backgroundColor = "",
            textColor = "#FFFFFF",
            mediaItems = listOf(
                MediaItem(
                    url = "https://media.example/images/image1.jpg",
                    title = "",
                    description = "",
                    duration = 5000
                ),
                MediaItem(
                    url = "https://media.example/images/image2.jpg",
                    title = "",
                    description = "",
                    duration = 5000
                )
            )
        ),
        AppConfig(
            id = "UniTV",
            type = "APP_CARD",
            x = 230,
            y = 190,
            width = 192,
            height = 300,
            packageName = "com.global.unitviptv",
            downloadUrl = "https://apps.example/updatedapps/pro_latest.apk",
            iconUrl = resourceUrl("unitv_color_bg"),
            iconSize = 120,
            backgroundColor = "#FFFAFA",
            textColor = "#FFFFFF"
        ),
        AppConfig(
            id = "youtube",
            type = "APP_CARD",
            x = 230,
            y = 505,
            width = 192,
            height = 192,          
            packageName = "com.google.android.youtube.tv",
            downloadUrl = "https://apps.example/updatedapps/youtubetv.apk",
            iconUrl = resourceUrl("youtube_white_bg"),
            iconSize = 140,
            backgroundColor = "#FF0000",
            textColor = "#FFFFFF"
        ),
        AppConfig(
            id = "chrome",
            type = "APP_CARD",
            x = 440,
            y = 505,
            width = 192,
            height = 192,          
            packageName = "com.android.chrome",
            downloadUrl = "https://apps.example/updatedapps/chrome.apk",
            iconUrl = resourceUrl("chrome_white"),
            iconSize = 140,
            backgroundColor = "#008000",
            textColor = "#FFFFFF"
        ),
        AppConfig(
            id = "aptoide",
            type = "APP_CARD",
            x = 640,
            y = 505,
            width = 192,           
            height = 192,                     
            packageName = "cm.aptoidetv.pt",
            downloadUrl = "https://apps.example/updatedapps/aptoidetv.apk",
            iconUrl = resourceUrl("aptoide_tv_white_bg"),
            iconSize = 140,
            backgroundColor = "#D2691E",
            textColor = "#FFFFFF"
        ),
        AppConfig(
            id = "Aplicativos",
            type = "APP_CARD",
            x = 840,
            y = 505,
            width = 192,
            height = 192,
            packageName = "com.rk_itvui.allapp",
            downloadUrl = "https://apps.example/apps/apps.apk",
            iconUrl = resourceUrl("apps_white_white"),
            iconSize = 140,
            backgroundColor = "#9370DB",
            textColor = "#FFFFFF"
        ),
    )
}
