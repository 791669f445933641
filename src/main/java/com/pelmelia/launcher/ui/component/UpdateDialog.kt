package com.pelmelia.launcher.ui.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Un diálogo emergente para notificar al usuario que una nueva actualización está disponible.
 *
 * @param onDismissRequest La función a ser llamada cuando el usuario quiere cerrar el diálogo (por ejemplo, al hacer clic fuera de él o con el botón "Más tarde").
 * @param onConfirmRequest La función a ser llamada cuando el usuario confirma que desea actualizar.
 * @param title El título del diálogo.
 * @param text El mensaje principal del diálogo.
 */
@Composable
fun UpdateDialog(
    onDismissRequest: () -> Unit,
    onConfirmRequest: () -> Unit,
    title: String = "Atualização Disponível",
    text: String = "Uma nova versão do UniTV Launcher está disponível. Deseja atualizar agora?"
) {
    // The same callback handles a tap outside, back, and "Mais tarde", so callers cannot tell
    // these apart. Colors are fixed to black on white so the dialog looks the same under any
    // theme.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmRequest) {
                // The button labels are fixed in Portuguese and, unlike title and text, cannot be
                // passed in.
                Text("Sim")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Mais tarde")
            }
        },
        title = {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Text(
                text = text,
                color = Color.Black,
                fontSize = 16.sp
            )
        },
        containerColor = Color.White,      // fondo blanco
        titleContentColor = Color.Black,   // título negro
        textContentColor = Color.Black     // texto negro
    )
}
