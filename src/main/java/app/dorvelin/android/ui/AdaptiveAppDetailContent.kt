/*
 * Shows the detail of the selected listing as a callable composable object, passing shared UI
 * state and the view model into DetailPane's callbacks. Going back clears the selected slug. Save
 * and compare go through the view model or toggleCompare. Sign-in and loan actions use remembered
 * function objects, so DetailPane gets the same instances across recompositions.
 */
package app.dorvelin.android.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dorvelin.android.ListingsViewModel
import app.dorvelin.android.Load
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail

/**
 * Holds state objects rather than plain values, so each call reads the current values. Only
 * detailSlug is written directly here; the other mutable states are written by the sign-in and
 * loan callbacks.
 */
internal class AdaptiveAppDetailContent(
    private val detailSlug: MutableState<String?>,
    private val lastSlug: MutableState<String>,
    private val vm: ListingsViewModel,
    private val context: Context,
    private val detail: State<Load<ListingDetail>>,
    private val saved: State<List<String>>,
    private val loansOpen: MutableState<Boolean>,
    private val landlordOpen: MutableState<Boolean>,
    private val tab: MutableState<Tab>,
    private val loansHome: MutableState<Listing?>,
    private val compare: State<List<String>>,
) {
    @Composable
    operator fun invoke() {
        // Keeps showing the last listing while the selection is cleared
        val slug = detailSlug.value ?: lastSlug.value
        // The outer box fills the whole area with Night, so the space beside the capped pane gets
        // the same background.
        Box(modifier = Modifier.fillMaxSize().background(Night)) {
            // Detail pane is capped at 720 dp and centered
            Box(modifier = Modifier.widthIn(max = 720.dp).fillMaxSize().align(Alignment.Center)) {
                // Saved and compared come from membership of the slug in the lists: with saved
                // ["a", "b"] and slug "b", saved is true. The remember calls have no keys and keep
                // their first instances, which still see later changes through the shared states.
                DetailPane(slug = slug, state = detail.value, onBack = { detailSlug.value = null }, saved = saved.value.contains(slug), onToggleSave = { vm.toggleSaved(slug) }, onSignIn = remember { AdaptiveAppSignIn(detailSlug, loansOpen, landlordOpen, tab) }, onLoan = remember { AdaptiveAppOpenLoans(loansHome, loansOpen) }, compared = compare.value.contains(slug), onToggleCompare = { toggleCompare(vm, context, slug) })
            }
        }
    }
}
