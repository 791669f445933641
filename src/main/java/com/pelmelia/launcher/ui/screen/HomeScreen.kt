/*
 * Draws a launcher home screen from a list of layout elements and moves a single selection among
 * them with a remote or D-pad. The incoming layout is split two ways: visibleLayout holds the
 * navigable cards and icons, and renderableElements holds everything that is drawn.
 * selectedAppIndex is shared by the key handler, the click callbacks and rendering, and always
 * indexes into visibleLayout through elementIndexMap. Select keys act on KeyDown and pass the
 * chosen element to handleElementAction, which launches or downloads apps, opens system settings
 * or fires intent actions. Arrow keys act on KeyUp: they narrow the candidates with a geometric
 * predicate and let NavigationHelper pick the target.
 */
package com.pelmelia.launcher.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.data.model.ServerStatus
import com.pelmelia.launcher.ui.component.DynamicElement
import com.pelmelia.launcher.ui.component.GridOverlay
import com.pelmelia.launcher.ui.component.UpdateDialog
import com.pelmelia.launcher.ui.util.Dimensions
import com.pelmelia.launcher.util.AppDownloader
import com.pelmelia.launcher.util.LayoutEngine
import com.pelmelia.launcher.viewmodel.LayoutViewModel

/**
 * Connection flags and download state come from the caller and are only passed through or read
 * here; the composable itself owns just the selection, the grid flag and the focus requester.
 */
@Composable
fun HomeScreen(
    layout: List<LayoutElement>,
    config: LayoutTheme,
    lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope,
    status: ServerStatus = ServerStatus.DISCONNECTED,
    isConnected: Boolean = false,
    isWifiConnected: Boolean = false,
    isEthernetConnected: Boolean = false,
    downloadingApps: Set<String> = emptySet(),
    downloadProgress: Map<String, Int> = emptyMap(),
    onDownloadRequest: (String, String) -> Unit = { _, _ -> },
    viewModel: LayoutViewModel,
    modifier: Modifier = Modifier
) {
    // -1 means nothing is selected yet; any other value is a position in visibleLayout, not in
    // layout or renderableElements.
    var selectedAppIndex by remember { mutableIntStateOf(-1) }
    var showGrid by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Pushes the safe-area value into LayoutEngine from an effect, so it runs once per distinct
    // value rather than on every recomposition.
    LaunchedEffect(config.safeAreaPercent) {
        LayoutEngine.setSafeAreaPercent(config.safeAreaPercent)
    }

    // Cache filtered layout
    val visibleLayout by remember(layout, isEthernetConnected) {
        // Navigation indices refer to this list, not to renderableElements. Only visible elements
        // of the three card and icon types can be focused, and exactly one of the two network
        // status icons is kept, depending on isEthernetConnected.
        derivedStateOf {
            // Example: a visible APP_CARD is kept, a visible ICON_COMPONENT with id "wifi_status"
            // is dropped while Ethernet is connected, and any element of another type is dropped
            // whatever its visible flag says.
            layout.filter { el ->
                when (el.type) {
                    "ICON_COMPONENT", "MEDIA_CARD", "APP_CARD" -> {
                        // Determine visibility based on the layout's flag and connection state
                        el.visible && when (el.id) {
                            "wifi_status" -> !isEthernetConnected
                            "ethernet_status" -> isEthernetConnected
                            else -> true
                        }
                    }

                    else -> false
                }
            }
        }
    }

    // Memoize element index map for O(1) lookups
    val elementIndexMap by remember(visibleLayout) {
        derivedStateOf {
            // If two elements share an id, toMap keeps the later index, so the earlier one can
            // never be selected.
            visibleLayout.mapIndexed { idx, el -> el.id to idx }.toMap()
        }
    }

    // Elements marked visible in the layout
    val renderableElements by remember(layout) {
        // Keyed only on layout: the choice between the network icons is made again at render time,
        // so Ethernet changes do not rebuild this list.
        derivedStateOf {
            layout.filter { it.visible }
        }
    }

    // Order of choice is the index of initialFocusId if present, then the first APP_CARD, then 0.
    // Example: if the id is missing and the first APP_CARD sits at position 2, the result is 2. An
    // empty list also yields 0, which the effect below never applies.
    val initialFocusIndex = remember(visibleLayout, config.initialFocusId) {
        config.initialFocusId
            ?.let { visibleLayout.indexOfFirst { it.id == config.initialFocusId }.takeIf { it >= 0 } }
            ?: visibleLayout.indexOfFirst { it.type == "APP_CARD" }.takeIf { it >= 0 }
            ?: 0
    }

    // Parse theme colors with memoization
    val backgroundColor = remember(config.backgroundColor) {
        try {
            // parseColor throws on a string it cannot parse, and a null value also ends up in the
            // catch, so any failure falls back to the fixed opaque color below.
            Color(android.graphics.Color.parseColor(config.backgroundColor))
        } catch (e: Exception) {
            Color(0xFF191970)
        }
    }

    // Request focus for the container
    LaunchedEffect(Unit) {
        // The Box must hold focus for onKeyEvent to receive remote keys, which is why it is also
        // marked focusable.
        focusRequester.requestFocus()
    }

    // Apply the initial focus when nothing is selected yet
    LaunchedEffect(visibleLayout, initialFocusIndex) {
        // Only fills an empty selection, so a later layout change does not pull focus away from an
        // item the user already chose.
        if (selectedAppIndex < 0 && visibleLayout.isNotEmpty()) {
            selectedAppIndex = initialFocusIndex
        }
    }

    // Reset selection when it falls outside the layout
    LaunchedEffect(visibleLayout.size) {
        // Keyed on size alone: when the list shrinks below the selection, focus jumps to the first
        // element rather than to the nearest one.
        if (selectedAppIndex >= visibleLayout.size && visibleLayout.isNotEmpty()) {
            selectedAppIndex = 0
        }
    }

    // Remote Control Handling
    val context = androidx.compose.ui.platform.LocalContext.current
    
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { keyEvent ->
                if (visibleLayout.isEmpty()) return@onKeyEvent false

                // Guards against a stale index before the effects have run. Example: with 3
                // elements, -1 becomes 0 and 5 becomes 2, and the clamped value is written back.
                val clampedIndex = selectedAppIndex.coerceIn(0, visibleLayout.size - 1)
                if (clampedIndex != selectedAppIndex) selectedAppIndex = clampedIndex
                val currentElement = visibleLayout.getOrNull(clampedIndex) ?: return@onKeyEvent false
                val native = keyEvent.nativeKeyEvent

                // Check for Select/Enter/DirectionCenter
                if (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || 
                    native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || 
                    native.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                    native.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // Select is handled and consumed on KeyDown; the matching KeyUp returns false
                    // so it does not fall through to the arrow handling.
                    if (keyEvent.type == KeyEventType.KeyDown) {
                         // Reads selectedAppIndex, which was already clamped above, so it points
                         // to the same element as currentElement.
                         visibleLayout.getOrNull(selectedAppIndex)?.let { element ->
                             handleElementAction(context, element, downloadingApps, onDownloadRequest, viewModel)
                         }
                         return@onKeyEvent true
                    } else {
                        return@onKeyEvent false
                    }
                }

                // Arrows move on KeyUp only; their KeyDown events reach the final return false
                // unconsumed.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    // The predicate marks elements to exclude. Every predicate below matches
                    // currentElement itself, so it is never its own target. Missing x, y, width or
                    // height counts as 0.
                    fun moveWithPredicate(predicate: (LayoutElement) -> Boolean, dir: NavigationHelper.NavigationDirection) {
                        val candidates = visibleLayout.filter { !predicate(it) }
                        val next = NavigationHelper.findNextElement(currentElement, candidates, dir)
                        next?.let { nextTarget ->
                            val newIndex = elementIndexMap[nextTarget.id]
                            newIndex?.let { selectedAppIndex = it }
                        }
                    }

                    return@onKeyEvent when (keyEvent.key) {
                        Key.DirectionLeft -> {
                            // Excludes elements that start at or right of the current left edge
                            // and end at or past its center. Example: current x=100, width=200, so
                            // its center is 200 in integer math. An element at x=150 with width
                            // 100 ends at 250 and is excluded, while one at x=100 with width 50
                            // ends at 150 and stays a candidate.
                            moveWithPredicate(
                                predicate = { el -> 
                                    (el.x ?: 0) >= (currentElement.x ?: 0) && 
                                    ((el.x ?: 0) + (el.width ?: 0)) >= (currentElement.x ?: 0) + (currentElement.width ?: 0) / 2 
                                },
                                dir = NavigationHelper.NavigationDirection.LEFT
                            )
                            // The key is consumed even when no target is found, so focus stays put
                            // rather than leaving the screen.
                            true
                        }
                        Key.DirectionRight -> {
                            // With non-negative widths this excludes every element whose left edge
                            // is at or left of the current one. Example: with current x=100, an
                            // element at x=100 is excluded and one at x=120 remains a candidate.
                            moveWithPredicate(
                                predicate = { el ->
                                    (el.x ?: 0) <= (currentElement.x ?: 0) && 
                                    (el.x ?: 0) <= (currentElement.x ?: 0) + (currentElement.width ?: 0) / 2
                                },
                                dir = NavigationHelper.NavigationDirection.RIGHT
                            )
                            true
                        }
                        Key.DirectionUp -> {
                            // The vertical mirror of the LEFT rule: it excludes elements that
                            // start at or below the current top and reach its vertical center.
                            moveWithPredicate(
                                predicate = { el ->
                                    (el.y ?: 0) >= (currentElement.y ?: 0) && 
                                    ((el.y ?: 0) + (el.height ?: 0)) >= (currentElement.y ?: 0) + (currentElement.height ?: 0) / 2
                                },
                                dir = NavigationHelper.NavigationDirection.UP
                            )
                            true
                        }
                        Key.DirectionDown -> {
                            // The vertical mirror of the RIGHT rule: it excludes elements whose
                            // top is at or above the current top.
                            moveWithPredicate(
                                predicate = { el -> 
                                    (el.y ?: 0) <= (currentElement.y ?: 0) && 
                                    (el.y ?: 0) <= (currentElement.y ?: 0) + (currentElement.height ?: 0) / 2 
                                },
                                dir = NavigationHelper.NavigationDirection.DOWN
                            )
                            true
                        }
                        else -> false
                    }
                }
                // Every other key and event type is left for other handlers.
                return@onKeyEvent false
            }
    ) {
        // Background image with memory and disk caching
        config.backgroundImageUrl?.let { imageUrl ->
            val imageRequest = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .build()

            // Loaded with memory and disk caching enabled and cropped to fill the screen; a null
            // URL draws no image, leaving the background color.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Render visible layout elements
        for (element in renderableElements) {
             // Determine conditional visibility 
             val isVisible = when (element.id) {
                 "wifi_status" -> !isEthernetConnected
                 "ethernet_status" -> isEthernetConnected
                 else -> true
             }
             
             // Repeats the network-icon rule so that exactly one of the two status icons is drawn,
             // matching visibleLayout.
             if (isVisible) {
                 // Elements outside visibleLayout get -1, so they are drawn but can never appear
                 // selected.
                 val index = elementIndexMap[element.id] ?: -1
                 val isSelected = index >= 0 && index == selectedAppIndex
                 // For MEDIA_CARD the key includes the item count and the list hash, so a changed
                 // item list creates a new key and discards that card's remembered state. Other
                 // elements keep their id as key.
                 val stableKey = if (element.type == "MEDIA_CARD") {
                     "${element.id}-${element.mediaItems?.size ?: 0}-${element.mediaItems?.hashCode() ?: 0}"
                 } else {
                     element.id
                 }
                 key(stableKey) {
                     val packageName = element.packageName
                     // Without a package name an element is never shown as downloading.
                     val isDownloading = packageName?.let { pkg -> downloadingApps.contains(pkg) } ?: false

                     // Layout coordinates are converted by Dimensions into offsets. A click only
                     // moves the selection and does not trigger handleElementAction.
                     DynamicElement(
                         element = element,
                         isSelected = isSelected,
                         theme = config,
                         modifier = Modifier.offset(
                             x = Dimensions.layoutX(element.x ?: 0),
                             y = Dimensions.layoutY(element.y ?: 0)
                         ),
                         onClick = {
                             if (index >= 0) selectedAppIndex = index
                         },
                         isDownloading = isDownloading,
                         downloadProgress = downloadProgress,
                         onDownloadRequest = onDownloadRequest,
                         isConnected = isConnected,
                         isWifiConnected = isWifiConnected,
                         isEthernetConnected = isEthernetConnected,
                         viewModel = viewModel
                     )
                 }
             }
        }

        // Grid overlay
        GridOverlay(
            gridSize = 20,
            isVisible = showGrid
        )
        
        // Update Dialog
        val updateAvailable by viewModel.updateAvailable.collectAsState()
        // The dialog stays shown while the flow reports true. Confirm starts an update check and
        // then dismisses; dismiss only dismisses.
        if (updateAvailable) {
            UpdateDialog(
                onDismissRequest = { viewModel.dismissUpdateNotification() },
                onConfirmRequest = {
                    viewModel.checkForUpdates()
                    viewModel.dismissUpdateNotification() 
                }
            )
        }
    }
}



/**
 * Dispatches on element type; types other than the three listed do nothing.
 */
private fun handleElementAction(
    context: android.content.Context,
    element: LayoutElement,
    downloadingApps: Set<String>,
    onDownloadRequest: (String, String) -> Unit,
    viewModel: LayoutViewModel
) {
    when (element.type) {
        "APP_CARD" -> {
            // An APP_CARD without a package name does nothing on select.
            if (element.packageName != null) {
                // An installed app is launched. Otherwise a download is requested only if none is
                // running for that package, so repeated presses do not start a second download.
                // Without a download URL a short toast is shown instead.
                if (AppDownloader.isPackageInstalled(context, element.packageName)) {
                    AppDownloader.launchApp(context, element.packageName)
                } else if (!downloadingApps.contains(element.packageName)) {
                    if (element.downloadUrl != null) {
                        onDownloadRequest(element.packageName, element.downloadUrl)
                    } else {
                        android.widget.Toast.makeText(
                            context, 
                            "App não disponível para download", 
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
        "ICON_COMPONENT" -> {
            // Both network icons open the Wi-Fi settings screen.
            when (element.id) {
                "wifi_status", "ethernet_status" -> {
                    // Open WiFi settings
                    try {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is
                        // not an Activity. If no activity handles the intent, the catch shows a
                        // toast.
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(
                            context, 
                            "Não foi possível abrir configurações de rede", 
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                "update_status" -> {
                    // Check for updates
                    android.widget.Toast.makeText(
                        context, 
                        "Verificando atualizações...", 
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    // The toast is shown first, then the view model's update check is started.
                    viewModel.checkForUpdates()
                }
                "settings" -> {
                    // Open settings
                    try {
                        val intent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(
                            context, 
                            "Não foi possível abrir configurações", 
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Also execute custom action if defined
            if (element.action != null) {
                // Runs after the id-based branch above, so an icon with both a known id and an
                // action can start two activities. Any failure here is swallowed without feedback.
                try {
                    val intent = android.content.Intent(element.action)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore if action fails
                }
            }
        }
        "MEDIA_CARD" -> {
            // Launch media player
            if (element.action != null) {
                try {
                    // Builds an implicit intent from the action string alone. Failures, such as no
                    // matching activity, are silently ignored.
                    val intent = android.content.Intent(element.action)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Ignore if action fails
                }
            }
        }
    }
}
