package app.dorvelin.android.ui

import androidx.compose.runtime.MutableFloatState

import kotlinx.coroutines.flow.FlowCollector

// Swipe progress: dragging half the card width counts as full progress.
internal class TopCardProgress(
    private val progress: MutableFloatState,
    private val wPx: Float,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // With wPx 1000, a value of 250 gives 0.5 and 600 or more gives 1. Negative values clamp
        // to 0.
        progress.floatValue = (value / (wPx * 0.5f)).coerceIn(0f, 1f)
    }
}
