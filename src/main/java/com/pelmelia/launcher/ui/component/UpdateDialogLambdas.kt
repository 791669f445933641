package com.pelmelia.launcher.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Label content of the update dialog's confirm button
internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Atualizar Agora",
        color = Color(0xFF1976D2),
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp
    )
}

// Label content of the update dialog's dismiss button
internal val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Depois",
        color = Color.Gray,
        fontSize = 16.sp
    )
}
