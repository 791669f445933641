/*
 * Draws a row of network-status icons followed by a settings button. The caller supplies both
 * connection flags, so this code only renders them and does not check the network itself. The
 * Wi-Fi and Ethernet icons can appear together, and the settings button always comes last. Icon
 * size and spacing come from Dimensions.sdp.
 */
package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

import com.pelmelia.launcher.R
import com.pelmelia.launcher.ui.util.Dimensions
import com.pelmelia.launcher.util.AppUtils

/**
 * Componente de ícones de conexão (Wi-Fi/Ethernet) e configuração
 */
@Composable
fun ConnectionIcons(
    isWifiConnected: Boolean,
    isEthernetConnected: Boolean,
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because the onClick lambda runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    val iconSize = Dimensions.sdp(24)
    val spacingSize = Dimensions.sdp(8)
    
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(spacingSize)
    ) {
        if (isWifiConnected) {
            Image(
                painter = painterResource(id = R.drawable.wifi_white),
                contentDescription = "Wi-Fi conectado",
                modifier = Modifier.size(iconSize)
            )
        }
        
        if (isEthernetConnected) {
            Image(
                painter = painterResource(id = R.drawable.ethernet_white),
                contentDescription = "Ethernet conectado",
                modifier = Modifier.size(iconSize)
            )
        }
        
        // With both flags false the row holds just this icon and settings; with both true it holds
        // Wi-Fi, Ethernet and settings.
        if (!isWifiConnected && !isEthernetConnected) {
            Image(
                painter = painterResource(id = R.drawable.no_wifi_white),
                contentDescription = "Desconectado",
                modifier = Modifier.size(iconSize)
            )
        }
        
        // The button is sized like the status icons so all items in the row match.
        IconButton(
            onClick = { AppUtils.openSettings(context) },
            modifier = Modifier.size(iconSize)
        ) {
            Image(
                painter = painterResource(id = R.drawable.settings_white),
                contentDescription = "Configurações"
            )
        }
    }
}
