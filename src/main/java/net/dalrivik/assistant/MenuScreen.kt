package net.dalrivik.assistant

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Full URLs pass unchanged; e.g. "/storage/img/a.jpg" becomes "/storage/img/thumb/a.jpg".
 */
private fun thumbOf(path: String): String =
    if (path.startsWith("http")) path else path.replace("/storage/img/", "/storage/img/thumb/")

/** Ładuje obraz z serwera (względna ścieżka /storage/img/… lub pełny URL) i rysuje, albo nic gdy brak. */
@Composable
private fun ServerImg(path: String, modifier: Modifier = Modifier, big: Boolean = false) {
    // Keyed on path so a new path drops the old bitmap instead of showing it while the next one
    // loads.
    var bmp by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(path) {
        // bez big – miniatura; big – pełny obraz
        val use = if (!big && !path.startsWith("http")) thumbOf(path) else path
        val b = fetchBytes(use)
        if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size)?.let { bmp = it.asImageBitmap() }
    }
    // Draws nothing until the bytes arrive and decode; a failed fetch or an undecodable image
    // leaves the slot empty for good, since the effect reruns only when path changes.
    val b = bmp ?: return
    Image(b, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}
