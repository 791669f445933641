/*
 * Keeps the launcher's screen state (layout elements, theme, server and network status, app
 * downloads and update availability) in StateFlows that the UI observes. On construction it fills
 * the layout synchronously from cache, bundled assets or built-in defaults, then starts the
 * network callback, device registration, the SSE subscription, a backup poll, a heartbeat and a
 * delayed update check. Layout data from SSE, the backup poll or an app-status refresh all pass
 * through processLayoutResponse, which reorders the elements, rewrites their URLs and persists
 * layout and theme for the next start. onCleared stops every job, the SSE source and the network
 * callback. Downloads are tracked per package so that a second request for the same package is
 * ignored while the first is still running.
 */
package com.pelmelia.launcher.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelmelia.launcher.config.LayoutConfig
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutResponse
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.data.model.ServerStatus
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.data.sse.LayoutEventSource
import com.pelmelia.launcher.data.storage.LayoutStorage
import com.pelmelia.launcher.util.AppDownloader
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.google.gson.Gson

class LayoutViewModel(
    private val context: Context,
    private val deviceId: String,
    private val repository: LayoutRepository
) : ViewModel() {

    /**
     * Cache read at startup by loadDefaultLayout and written each time a server layout or theme is
     * applied.
     */
    private val layoutStorage = LayoutStorage(context)
    private var sseEventSource: LayoutEventSource? = null

    private val _layout = MutableStateFlow<List<LayoutElement>>(emptyList())
    val layout: StateFlow<List<LayoutElement>> = _layout.asStateFlow()

    private val _theme = MutableStateFlow(LayoutTheme())
    val theme: StateFlow<LayoutTheme> = _theme.asStateFlow()

    private val _serverStatus = MutableStateFlow(ServerStatus.DISCONNECTED)
    val serverStatus: StateFlow<ServerStatus> = _serverStatus.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    private val _downloadingApps = MutableStateFlow<Set<String>>(emptySet())
    val downloadingApps: StateFlow<Set<String>> = _downloadingApps.asStateFlow()

    private val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Int>> = _downloadProgress.asStateFlow()

    private val _isWifiConnected = MutableStateFlow(false)
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()

    private val _isEthernetConnected = MutableStateFlow(false)
    val isEthernetConnected: StateFlow<Boolean> = _isEthernetConnected.asStateFlow()

    /**
     * Initial value comes from the installed package's versionName, falling back to "1.0" when
     * that is null; it is sent with every update check.
     */
    private val _currentVersion = MutableStateFlow(
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
    )
    val currentVersion: StateFlow<String> = _currentVersion.asStateFlow()

    private val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable.asStateFlow()

    private var serverCheckJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Resolved on first use, which is registerNetworkCallback during init.
     */
    private val connectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Set only after registration succeeds, so unregisterNetworkCallback never tries to remove a
     * callback that was never registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun log(message: String) {}
    private fun logError(message: String, e: Exception? = null) {}

    companion object {
        /**
         * The backup poll runs every 60 s, and the heartbeat every 5 minutes.
         */
        private const val SERVER_CHECK_INTERVAL_MS = 60_000L
        private const val RECONNECT_DELAY_MS = 15_000L
        private const val HEARTBEAT_INTERVAL_MS = 5 * 60_000L
        private const val TAG = "LayoutViewModel"
    }

    init {
        log("Initializing LayoutViewModel")
        // Runs synchronously before any network work starts, so the flows already hold a layout
        // and theme when the first server response arrives and replaces them.
        loadDefaultLayout()
        registerNetworkCallback()
        registerDevice()
        startSSEConnection()      // Use SSE instead of polling
        startServerChecksAsBackup() // Keep a slow check as backup
        startHeartbeat()
        
        // Check for updates on startup
        checkForUpdatesOnStartup()
    }

    private fun checkForUpdatesOnStartup() {
        viewModelScope.launch {
            // Waits 3 s and then only sets the flag; unlike the public checkForUpdates it never
            // starts a download, and a failure leaves the flag unchanged.
            delay(3000L)
            try {
                log("Checking for updates on startup (version ${_currentVersion.value})")
                val updateResponse = repository.checkForUpdates(deviceId, _currentVersion.value)
                _updateAvailable.value = updateResponse.updateAvailable
                if (updateResponse.updateAvailable) {
                     log("Update available: ${updateResponse.latestVersion}")
                }
            } catch (e: Exception) {
                logError("Failed to check for updates on startup", e)
            }
        }
    }

    /* ---------------- Health Monitoring (Backup) ---------------- */

    /**
     * Keep a slow polling check as a backup to SSE.
     */
    private fun startServerChecksAsBackup() {
        // Cancels any earlier loop so that calling this again does not leave two polling loops
        // running.
        serverCheckJob?.cancel()
        serverCheckJob = viewModelScope.launch {
            delay(5000L) // Initial delay
            while (isActive) {
                // Polls only while SSE reports disconnected: the first check is at 5 s, then one
                // every 60 s for as long as _isConnected stays false.
                if (!_isConnected.value) {
                    checkServerConnection()
                }
                delay(SERVER_CHECK_INTERVAL_MS)
            }
        }
    }

    private suspend fun checkServerConnection() {
        try {
            log("Backup: Checking server connection...")
            val response = repository.getLayoutSync(deviceId)
            // Only "ok" and "cached" statuses are applied; any other status is dropped without
            // changing state.
            if (response.status == "ok" || response.status == "cached") {
                 // Checked again after the suspending request, because SSE may have connected
                 // while it was in flight; in that case the SSE data wins and this response is
                 // discarded.
                 if (_isConnected.value) return
                 processLayoutResponse(response)
            }
        } catch (e: Exception) {
            logError("Backup server check failed", e)
        }
    }

    private fun processLayoutResponse(response: LayoutResponse) {
        // A response with no apps is ignored in full, including its theme, so the server can never
        // clear the layout to empty or leave offline mode with an empty list.
        if (response.apps.isNotEmpty()) {
            updateLayout(response.apps)
            val resolvedTheme = resolveThemeUrls(response.config)
            _theme.value = resolvedTheme
            // The resolved theme is persisted so the cache path of loadDefaultLayout shows it
            // after a restart.
            layoutStorage.saveTheme(resolvedTheme)
            _isOfflineMode.value = false
        }
    }

    private fun startSSEConnection() {
        log("Starting SSE connection...")
        _serverStatus.value = ServerStatus.CONNECTING
        
        // The first callback delivers layouts and the second reports connection state;
        // _isConnected set here is what switches the backup poll on and off.
        sseEventSource = repository.subscribeToUpdates(
            deviceId,
            { response ->
                log("SSE: Layout update received (revision ${response.revision})")
                processLayoutResponse(response)
            },
            { isConnected ->
                _isConnected.value = isConnected
                _serverStatus.value = if (isConnected) ServerStatus.CONNECTED else ServerStatus.DISCONNECTED
                log("SSE connection status: $isConnected")
            }
        )
    }

    /* ---------------- Layout Loading ---------------- */

    /**
     * Loading order: 1. Cache 2. assets/default_layout.json 3. Hardcoded defaults
     */
    private fun loadDefaultLayout() {
        // 1. Attempt to load from cache
        val cachedLayout = layoutStorage.getLastLayout()
        val cachedTheme = layoutStorage.getLastTheme()
        
        // The cache wins whenever it holds at least one element; offline mode then stays true
        // until a server layout is processed or a heartbeat succeeds.
        if (cachedLayout.isNotEmpty()) {
            _layout.value = cachedLayout
            log("Loaded cached layout with ${_layout.value.size} elements")
            
            if (cachedTheme != null) {
                _theme.value = cachedTheme
                log("Loaded cached theme")
            } else {
                setDefaultTheme()
            }
            _isOfflineMode.value = true
        } else {
            // 2. Attempt to load from assets/default_layout.json
            try {
                // A missing asset, unreadable JSON or a failed parse all fall through to the catch
                // and load the hardcoded defaults.
                val jsonStr = context.assets.open("default_layout.json")
                    .bufferedReader()
                    .use { it.readText() }
                
                val response = Gson().fromJson(
                    jsonStr,
                    LayoutResponse::class.java,
                )
                
                if (response.apps.isNotEmpty()) {
                    // Asset elements get their URLs resolved, but the asset theme is applied
                    // without resolveThemeUrls, and neither is written to storage.
                    _layout.value = response.apps.map { resolveUrls(it) }
                    _theme.value = response.config
                    log("Loaded default layout from assets with ${_layout.value.size} elements")
                } else {
                    loadHardcodedDefaults()
                }
            } catch (e: Exception) {
                logError("Failed to load default_layout.json", e)
                loadHardcodedDefaults()
            }
        }
    }

    private fun setDefaultTheme() {
        // Positional arguments, so their order must match the LayoutTheme constructor's parameter
        // order.
        _theme.value = LayoutTheme(
            "#191970",
            "#1F1F1F",
            "#FFFFFF",
            "#303030",
            1,
            8
        )
    }
    
    private fun loadHardcodedDefaults() {
        // Copies each LayoutConfig.DEFAULT_APPS entry field by field into a LayoutElement without
        // URL resolution; the theme is then reset to the default.
        _layout.value = LayoutConfig.DEFAULT_APPS.map { 
            LayoutElement(
                id = it.id,
                type = it.type,
                packageName = it.packageName,
                downloadUrl = it.downloadUrl,
                iconUrl = it.iconUrl,
                iconSize = it.iconSize,
                x = it.x,
                y = it.y,
                width = it.width,
                height = it.height,
                backgroundColor = it.backgroundColor,
                textColor = it.textColor,
                mediaUrl = it.mediaUrl,
                mediaItems = it.mediaItems,
                title = it.title,
                description = it.description,
                fontSize = it.fontSize,
                action = it.action
            )
        }
        log("Loaded hardcoded default layout with ${_layout.value.size} elements")
        setDefaultTheme()
    }

    /**
     * Registers the device with the server (non-blocking).
     */
    private fun registerDevice() {
        viewModelScope.launch {
            try {
                // Sends the device id with Build.DEVICE and Build.MODEL; a false result or an
                // exception switches to offline mode, but success does not switch it back.
                val success = repository.registerDevice(
                    deviceId,
                    Build.DEVICE,
                    Build.MODEL
                )

                if (success) {
                    log("Device registered successfully")
                } else {
                    log("Device registration failed or server offline")
                    _isOfflineMode.value = true
                }
            } catch (e: Exception) {
                logError("Error registering device", e)
                _isOfflineMode.value = true
            }
        }
    }

    /**
     * Tracks WiFi and Ethernet connectivity.
     */
    private fun registerNetworkCallback() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateNetworkState(network)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                updateNetworkState(network, networkCapabilities)
            }

            // Clears both flags whichever network was lost; they are set again only by a later
            // onAvailable or onCapabilitiesChanged.
            override fun onLost(network: Network) {
                _isWifiConnected.value = false
                _isEthernetConnected.value = false
                log("Network connection lost")
            }
        }

        try {
            // Only networks that have the internet capability are reported to the callback.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager.registerNetworkCallback(request, callback)
            networkCallback = callback

            // Sets the flags from the currently active network right away instead of waiting for
            // the first callback.
            connectivityManager.activeNetwork?.let {
                updateNetworkState(it)
            }
            log("Network callback registered")
        } catch (e: Exception) {
            logError("Failed to register network callback", e)
        }
    }

    private fun updateNetworkState(network: Network, capabilities: NetworkCapabilities? = null) {
        // Capabilities are queried when the caller does not pass them; if they are still null the
        // flags are left as they were.
        val caps = capabilities ?: connectivityManager.getNetworkCapabilities(network)
        caps?.let {
            // Ethernet is checked first, so a network that has both transports counts as Ethernet
            // only; any other transport clears both flags.
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                _isEthernetConnected.value = true
                _isWifiConnected.value = false
                log("Ethernet connected")
            } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                _isWifiConnected.value = true
                _isEthernetConnected.value = false
                log("WiFi connected")
            } else {
                _isWifiConnected.value = false
                _isEthernetConnected.value = false
            }
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
                log("Network callback unregistered")
            } catch (e: Exception) {
                logError("Failed to unregister network callback", e)
            }
        }
        // Cleared even when unregistering throws, so a second call does nothing.
        networkCallback = null
    }

    /**
     * Stops the polling and heartbeat loops, closes the SSE source and repository subscription,
     * then removes the network callback, so no callback writes to these flows after the ViewModel
     * is gone.
     */
    public override fun onCleared() {
        serverCheckJob?.cancel()
        heartbeatJob?.cancel()
        sseEventSource?.disconnect()
        repository.unsubscribe()
        unregisterNetworkCallback()
        log("ViewModel cleared, resources released")
    }

    private fun updateLayout(newLayout: List<LayoutElement>) {
        // An empty list returns before the flow or storage is touched, keeping the previous
        // layout.
        if (newLayout.isEmpty()) return

        val current = _layout.value
        val updated = mutableListOf<LayoutElement>()

        // Only the first TIME_COMPONENT and the first DATE_COMPONENT are kept; any further clock
        // elements are removed by the filter below.
        val newTime = newLayout.firstOrNull { it.type == "TIME_COMPONENT" }
        val newDate = newLayout.firstOrNull { it.type == "DATE_COMPONENT" }

        // Clocks go first, if provided
        newTime?.let { updated.add(it) }
        newDate?.let { updated.add(it) }

        // Add other items and resolve their URLs
        updated.addAll(newLayout.filter {
            // Example: [A, TIME, B, DATE] becomes [TIME, DATE, A', B'], where A' and B' have
            // resolved URLs and the two clock elements keep theirs unchanged.
            it.type != "TIME_COMPONENT" &&
                    it.type != "DATE_COMPONENT"
        }.map { resolveUrls(it) })

        _layout.value = updated
        // Persists the reordered list, which loadDefaultLayout reads on the next start.
        layoutStorage.saveLayout(updated)
        log("Layout updated with ${updated.size} elements")
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            // The first heartbeat is sent only after 5 minutes; from then on each result replaces
            // the offline flag, and an exception counts as offline.
            delay(HEARTBEAT_INTERVAL_MS)
            while (isActive) {
                try {
                    val online = repository.sendHeartbeat(deviceId)
                    _isOfflineMode.value = !online
                } catch (e: Exception) {
                    _isOfflineMode.value = true
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun resolveThemeUrls(theme: LayoutTheme): LayoutTheme {
        // The base comes from the launcher.server system property or a fixed fallback, with a
        // trailing slash removed so joining with a leading-slash path does not double the slash.
        val baseUrl = (System.getProperty("launcher.server") ?: "https://launcher.example").removeSuffix("/")
        fun resolve(url: String?): String? {
            if (url == null) return null
            return if (url.startsWith("/") && !url.startsWith("http")) {
                "$baseUrl$url"
            } else {
                url
            }
        }
        
        // Only backgroundImageUrl is rewritten; the other theme fields are copied unchanged.
        return theme.copy(
            backgroundImageUrl = resolve(theme.backgroundImageUrl)
        )
    }

    private fun resolveUrls(element: LayoutElement): LayoutElement {
        // Same base URL rule as resolveThemeUrls; it is read again on every call, so a change to
        // the property takes effect on the next layout.
        val baseUrl = (System.getProperty("launcher.server") ?: "https://launcher.example").removeSuffix("/")
        
        fun resolve(url: String?): String? {
            if (url == null) return null
            return when {
                // Rewrite local resource URLs to this app's package
                url.startsWith("android.resource://") -> {
                    val regex = Regex("android\\.resource://[^/]+/")
                    url.replace(regex, "android.resource://com.pelmelia.launcher/")
                }
                // Handle relative paths from server
                url.startsWith("/") && !url.startsWith("http") -> {
                    "$baseUrl$url"
                }
                else -> url
            }
        }

        // iconUrl, mediaUrl and each media item's url are rewritten by the same rules; every other
        // field is copied.
        return element.copy(
            iconUrl = resolve(element.iconUrl),
            mediaUrl = resolve(element.mediaUrl),
            mediaItems = element.mediaItems?.map { item ->
                item.copy(url = resolve(item.url) ?: item.url)
            }
        )
    }

    fun checkForUpdates() {
        viewModelScope.launch {
            try {
                val updateResponse = repository.checkForUpdates(deviceId, _currentVersion.value)
                _updateAvailable.value = updateResponse.updateAvailable
                if (updateResponse.updateAvailable) {
                    // When an update is available it is downloaded straight away under the
                    // launcher's own package name, which skips the already-installed check in
                    // downloadAndInstallApp.
                    downloadAndInstallApp("com.pelmelia.launcher", updateResponse.downloadUrl)
                }
            } catch (e: Exception) {
                logError("Failed to check for updates", e)
            }
        }
    }

    fun dismissUpdateNotification() {
        // Only hides the flag; the next update check can set it again.
        _updateAvailable.value = false
    }

    fun downloadAndInstallApp(packageName: String, url: String) {
        log("Starting download: $packageName from $url")

        // Other apps that are already installed are launched instead of downloaded; the launcher's
        // own package is exempt so that updates of itself still download.
        if (packageName != context.packageName && AppDownloader.isPackageInstalled(context, packageName)) {
            log("App $packageName already installed, launching...")
            AppDownloader.launchApp(context, packageName)
            return
        }

        // A package already in the set is ignored, so repeated taps do not start a second
        // download.
        if (_downloadingApps.value.contains(packageName)) {
            log("App $packageName already downloading")
            return
        }

        viewModelScope.launch {
            // Added inside the coroutine, before the download starts; each callback below and the
            // catch remove it again.
            _downloadingApps.value = _downloadingApps.value + packageName

            try {
                AppDownloader.downloadApk(
                    context,
                    packageName,
                    url,
                    { progress: Int ->
                        log("Download progress $packageName: $progress%")
                        // Keeps one progress entry per package, replaced on each report.
                        _downloadProgress.value =
                            _downloadProgress.value + (packageName to progress)
                    },
                    {
                        log("Download complete: $packageName")
                        // Entries are removed once the download finishes, and removed again after
                        // install, which does nothing if they are already gone.
                        _downloadingApps.value = _downloadingApps.value - packageName
                        _downloadProgress.value = _downloadProgress.value - packageName
                    },
                    {
                        log("Installation complete: $packageName")
                        // A finished install is reported to the server and followed by a layout
                        // refresh.
                        updateInstalledApps(packageName, true)
                        _downloadingApps.value = _downloadingApps.value - packageName
                        _downloadProgress.value = _downloadProgress.value - packageName
                    }
                )
            } catch (e: Exception) {
                logError("Download/install failed: $packageName", e)
                _downloadingApps.value = _downloadingApps.value - packageName
                _downloadProgress.value = _downloadProgress.value - packageName
            }
        }
    }

    fun updateInstalledApps(packageName: String, isInstalled: Boolean) {
        viewModelScope.launch {
            try {
                log("Updating app status: $packageName, installed=$isInstalled")
                // 1. Tell server
                repository.updateAppStatus(deviceId, packageName, isInstalled)

                // 2. Refresh layout
                val newLayout = repository.getLayoutSync(deviceId)
                // Unlike the backup poll, the status field is not checked here; only an empty app
                // list stops the update.
                processLayoutResponse(newLayout)
            } catch (e: Exception) {
                logError("Failed to update app status", e)
            }
        }
    }
}
