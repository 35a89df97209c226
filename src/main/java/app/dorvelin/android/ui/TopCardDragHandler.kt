/*
 * Turns drag gestures on the top card into moves of a shared animated offset: each drag delta is
 * snapped onto it, and on release the horizontal distance picks between handing off to
 * commitTopCard or springing back to zero. Every offset change is launched in the supplied scope.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.dorvelin.android.data.Listing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

// The card follows the drag; released past 27% of the width it is committed, otherwise it springs back.
internal class TopCardDragHandler(
    private val scope: CoroutineScope,
    private val off: Animatable<Offset, AnimationVector2D>,
    private val wPx: Float,
    private val haptic: HapticFeedback,
    private val onDecided: (Listing, Boolean) -> Unit,
    private val listing: Listing,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
        onDrag = { change, drag ->
            change.consume()
            scope.launch { off.snapTo(off.value + drag) }
        },
        onDragEnd = {
            scope.launch {
                // Only the horizontal offset counts; vertical drag moves the card but never
                // decides the outcome.
                val x = off.value.x
                // With wPx 1000 the threshold is 270, so x = -300 commits with false, x = 300
                // commits with true, and x = 200 springs back.
                if (abs(x) > wPx * 0.27f) commitTopCard(
                    haptic,
                    off,
                    wPx,
                    onDecided,
                    listing,
                    x > 0
                )
                else off.animateTo(Offset.Zero, spring(dampingRatio = 0.5f, stiffness = 1500f))
            }
        },
        onDragCancel = { scope.launch { off.animateTo(Offset.Zero) } },
    )
    }
}
