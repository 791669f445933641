/*
 * Robolectric tests that compose the reusable UI components in a bare ComponentActivity on a
 * 1280x720 xhdpi landscape screen and check what they draw and what their buttons do. Screen
 * content is read back through helpers such as screenTexts, sizeOf and click, and waitUntil gives
 * frames and effects time to run, either for a fixed time or until a condition holds. The first
 * test also checks that the update dialog shows in its own window and that its later button calls
 * the dismiss callback. The second checks that a MediaCard whose slide list shrinks under it falls
 * back to the first remaining slide.
 */
package com.pelmelia.launcher

import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.pelmelia.launcher.config.LayoutConfig
import com.pelmelia.launcher.data.model.LayoutElement
import com.pelmelia.launcher.data.model.LayoutTheme
import com.pelmelia.launcher.ui.component.ConnectionIcons
import com.pelmelia.launcher.ui.component.ErrorIcon
import com.pelmelia.launcher.ui.component.GridOverlay
import com.pelmelia.launcher.ui.component.IconComponent
import com.pelmelia.launcher.ui.component.IconType
import com.pelmelia.launcher.ui.component.MediaCard
import com.pelmelia.launcher.ui.component.MessageComponent
import com.pelmelia.launcher.ui.component.SelectionBorderModifier
import com.pelmelia.launcher.ui.component.UpdateDialog
import com.pelmelia.launcher.ui.component.laterButtonContent
import com.pelmelia.launcher.ui.component.updateNowButtonContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The reusable components (JOBS 17), and the media card's slideshow. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-xhdpi")
class ComponentsTest {
    @Test
    fun reusableComponentsDrawAndTheirButtonsAct() {
        composeFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Set only by the dialog's dismiss callback and checked after "Mais tarde" is clicked.
        var later = false
        activity.setContent {
            Column {
                // Both connection states are drawn so that the connected labels and "Desconectado"
                // can be found on the same screen.
                ConnectionIcons(isWifiConnected = true, isEthernetConnected = true)
                ConnectionIcons(isWifiConnected = false, isEthernetConnected = false)
                IconComponent(IconType.ResourceIcon(R.drawable.update_white), Modifier.semantics { contentDescription = "Ícone" })
                IconComponent(IconType.DrawableIcon(activity.getDrawable(R.drawable.wifi_white)!!))
                // A resource URI in this app's own package, loaded through the URL icon path.
                IconComponent(IconType.UrlIcon("android.resource://com.pelmelia.launcher/drawable/chrome_white"))
                ErrorIcon()
                MessageComponent(config = LayoutElement(id = "m", type = "MESSAGE_COMPONENT"), message = "Aviso importante")
                Box(Modifier.size(20.dp).then(SelectionBorderModifier(selected = true, shape = RectangleShape)))
                Row(content = updateNowButtonContent)
                Row(content = laterButtonContent)
                GridOverlay(isVisible = true)
            }
            // Placed outside the Column because it opens as a separate dialog window, which
            // ShadowDialog finds later.
            UpdateDialog(onDismissRequest = { later = true }, onConfirmRequest = {})
        }
        waitUntil(300)
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "Wi-Fi conectado", "Ethernet conectado", "Desconectado", "Aviso importante", "Atualizar Agora", "Depois"
        )))
        // The node is found by the contentDescription given to the first IconComponent.
        assertEquals(IntSize(48, 48), sizeOf(activity, "Ícone")) // 24 dp at density 2
        // Some component composed above must carry the "Configurações" label, and clicking it must
        // start an ACTION_SETTINGS activity, read back through nextStarted.
        click(activity.window.decorView, "Configurações")
        assertEquals(Settings.ACTION_SETTINGS, nextStarted()?.action)

        // The dialog has its own window, so its texts are read and its buttons clicked in that
        // window's decor view, not the activity's.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(screenTexts(activity, dialog).containsAll(listOf("Atualização Disponível", "Sim")))
        click(dialog, "Mais tarde")
        // "Mais tarde" is wired to onDismissRequest, the only callback that sets later.
        assertTrue(later)
    }

    @Test
    fun aMediaCardGivenAShorterListShowsItsFirstSlide() {
        composeFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Kept in Compose state so that reassigning it recomposes MediaCard with the new list;
        // each item carries a duration of 500.
        var slides by mutableStateOf(listOf("A", "B", "C").map { LayoutConfig.MediaItem("", it, duration = 500) })
        activity.setContent { MediaCard(width = 100.dp, height = 100.dp, mediaItems = slides, theme = LayoutTheme()) }
        // Waits until the slideshow reaches the third slide, so its position is past the end of
        // the one-item list set next.
        assertTrue(waitUntil { screenTexts(activity).contains("C") })
        // With one item left, the card must show "A" and not keep "C" or index past the list.
        slides = slides.take(1)
        waitUntil(300)
        assertTrue(screenTexts(activity).contains("A"))
    }
}
