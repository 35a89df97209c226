package app.dorvelin.android.ui

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

/** Navigates the list / detail scaffold one step back. */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal suspend fun navigateBack(nav: ThreePaneScaffoldNavigator<String>) {
    // A suspending call, so run it from a coroutine, not from composition.
    nav.navigateBack()
}
