/*
 * Models image loading as loading, a loaded bitmap, denied, or failed.
 */
package app.dorvelin.android.ui

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface Img {
    data object Loading : Img
    data class Ok(val bmp: ImageBitmap) : Img
    data object Denied : Img
    data object Failed : Img
}
