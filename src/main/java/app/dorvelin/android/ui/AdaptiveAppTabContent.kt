/*
 * Maps the selected tab to its screen composable, using a listings view model and shared
 * navigation state. Each branch reads the current values from the State holders, which subscribes
 * that branch to their changes. It then wraps view-model methods and the private helpers in
 * remembered callbacks and passes them to the screen. The helpers write the shared MutableState
 * fields (detail slug, tab, loans and landlord overlays), so a screen's callback changes what the
 * caller shows next. The class is used by calling invoke with a Tab from inside composition.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.dorvelin.android.ListingsViewModel
import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page

/**
 * Renders the screen for the selected [Tab], wiring each screen to the view model
 * and to the app-level navigation state.
 */
internal class AdaptiveAppTabContent(
    private val vm: ListingsViewModel,
    private val context: android.content.Context,
    private val filtersState: androidx.compose.runtime.State<Filters>,
    private val pageState: androidx.compose.runtime.State<Load<Page>>,
    private val passedState: androidx.compose.runtime.State<List<String>>,
    private val savedState: androidx.compose.runtime.State<List<String>>,
    private val canUndoState: androidx.compose.runtime.State<Boolean>,
    private val detailState: androidx.compose.runtime.State<Load<ListingDetail>>,
    private val lastSlugState: androidx.compose.runtime.MutableState<String>,
    private val detailSlugState: androidx.compose.runtime.MutableState<String?>,
    private val tabState: androidx.compose.runtime.MutableState<Tab>,
    private val loansOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val landlordOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val loansHomeState: androidx.compose.runtime.MutableState<Listing?>,
    private val compareState: androidx.compose.runtime.State<List<String>>,
    private val savedListingsState: androidx.compose.runtime.State<List<Listing>>,
) {
    /** Opens the detail view for [slug] and remembers it as the last opened listing. */
    private fun openListing(slug: String) {
        // lastSlugState keeps the slug after the detail closes, because goHome clears only
        // detailSlugState.
        lastSlugState.value = slug
        detailSlugState.value = slug
        // Setting detailSlugState to a non-null value also disables Discover's retryDetail, so the
        // deck cannot load a different detail over this one.
        vm.openDetail(slug)
    }

    /** Opens the loans overlay, optionally for a specific [home]. */
    private fun openLoans(home: Listing?) {
        // A null home is stored too, so opening from Account clears any home left from an earlier
        // Browse request.
        loansHomeState.value = home
        loansOpenState.value = true
    }

    /** Closes the detail view and overlays and returns to Discover. */
    private fun goHome() {
        // lastSlugState and loansHomeState are left as they are; only visibility and the tab are
        // reset.
        detailSlugState.value = null
        loansOpenState.value = false
        landlordOpenState.value = false
        tabState.value = Tab.Discover
    }

    private fun toggleCompare(slug: String) {
        // This resolves to the three-argument function of the same name, not to this member,
        // because the member takes a single argument.
        toggleCompare(vm, context, slug)
    }

    @Composable
    operator fun invoke(t: Tab) {
                // Each branch reads its State values here, so only the states a branch reads cause
                // it to recompose.
                when (t) {
                    Tab.Discover -> {
                        val filters = filtersState.value
                        val page = pageState.value
                        val passed = passedState.value
                        val saved = savedState.value
                        val canUndo = canUndoState.value
                        val detail = detailState.value
                        // Keying on vm keeps each callback's identity across recompositions, so
                        // screens are not handed new lambdas on every frame.
                        val setFilters = remember(vm) { vm::setFilters }
                        val swipe = remember(vm) { vm::decide }
                        val undo = remember(vm) { vm::undo }
                        val loadMore = remember(vm) { vm::loadMore }
                        // The deck loads its top card's detail only while no detail sheet shows another.
                        val retryDetail = remember(vm) { { slug: String -> if (detailSlugState.value == null) vm.openDetail(slug) } }
                        val openListing = remember(vm) { ::openListing }
                        // Save and pass are decide calls with the verdict fixed to true or false.
                        // Swipe uses the same call with the verdict chosen by the screen.
                        val save = remember(vm) { { slug: String -> vm.decide(slug, true) } }
                        val pass = remember(vm) { { slug: String -> vm.decide(slug, false) } }
                        // The lambda is remembered without keys, so it keeps writing to the
                        // tabState it first captured.
                        val shortlist = remember { { tabState.value = Tab.Saved } }
                        val refresh = remember(vm) { { vm.refresh() } }
                        val goHome = remember { ::goHome }
                        DiscoverScreen(filters, page, passed, saved, canUndo, detail, setFilters, swipe, undo, loadMore, retryDetail, openListing, save, pass, shortlist, refresh, goHome, resetPassed = vm::resetPassed)
                    }
                    Tab.Browse -> {
                        val filters = filtersState.value
                        val page = pageState.value
                        val detail = detailState.value
                        // Converted to a Set on every recomposition so that screens can test
                        // membership.
                        val saved = savedState.value.toSet()
                        val onFilters = remember(vm) { vm::setFilters }
                        val onRetry = remember(vm) { { vm.refresh() } }
                        val onOpen = remember(vm) { vm::openDetail }
                        val onMore = remember(vm) { vm::loadMore }
                        val onToggleSave = remember(vm) { vm::toggleSaved }
                        // The navigation states are handed over whole, so the sign-in object can
                        // change the detail, the overlays and the tab directly.
                        val onSignIn = remember { AdaptiveAppSignIn(detailSlugState, loansOpenState, landlordOpenState, tabState) }
                        val onLoan = remember { ::openLoans }
                        // Keyed on context as well as vm because toggleCompare takes context
                        // to show the 4-home toast.
                        val onToggleCompare = remember(vm, context) { ::toggleCompare }
                        // compareState is read inline, so a change to the compare list recomposes
                        // the Browse branch.
                        AdaptiveContent(filters, page, detail, saved, onFilters, onRetry, onOpen, onMore, onToggleSave, onSignIn, onLoan, compareState.value.toSet(), onToggleCompare)
                    }
                    Tab.Map -> {
                        // The map only needs the open-listing path, which sets both slug states
                        // before asking the view model for the detail.
                        val mapOpen = remember(vm) { ::openListing }
                        NightMapScreen(mapOpen)
                    }
                    Tab.Saved -> {
                        val items = savedListingsState.value
                        val onOpen = remember(vm) { ::openListing }
                        val onCompare = remember(vm, context) { ::toggleCompare }
                        // The onDiscover lambda is not remembered, so ShortlistScreen receives a
                        // new instance on each recomposition.
                        ShortlistScreen(
                            items = items,
                            onOpen = onOpen,
                            onDiscover = { tabState.value = Tab.Discover },
                            compare = compareState.value.toSet(),
                            onCompare = onCompare,
                        )
                    }
                    Tab.Account -> {
                        // Unlike the other tabs, Account is placed top-centered inside a full-size
                        // Box. Its loans entry opens the overlay with no home selected.
                        Box(Modifier.fillMaxSize(), Alignment.TopCenter) {
                            AccountScreen(
                                onDone = { tabState.value = Tab.Discover },
                                onLoans = { openLoans(null) },
                                onLandlord = { landlordOpenState.value = true },
                            )
                        }
                    }
                }
    }
}
