package app.dorvelin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorvelin.android.ListingsViewModel
import app.dorvelin.android.Load
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page
import app.dorvelin.android.data.Session

private val sample = Listing("demo-okhla-2bhk", "Sunny 2 BHK near metro", "APARTMENT", 2, 2, 950, "SEMI_FURNISHED", "Delhi", "Okhla", 28_000, 56_000, 1500, 0, 0, true, "BIKE", true, 3, 6, 0)

/**
 * Eight copies of the sample with slugs demo-0 to demo-7, titled "Sample listing 1" to "Sample
 * listing 8", and a total of 8.
 */
internal val samplePage = Load.Ok(Page((0 until 8).map { sample.copy("demo-$it", "Sample listing ${it + 1}") }, 8))

internal val sampleDetail = Load.Ok(
    ListingDetail(sample, description = "Bright flat with balcony.", landlord = null, amenities = listOf("Lift"), verified = true, editable = true, owned = false, canReport = true, canMessageLandlord = true)
)

/** Root screen: the tab content, the sheets on top of it and the bottom bar. */
@Composable
fun AdaptiveApp(vm: ListingsViewModel = viewModel()) {
    val filters by vm.filters.collectAsState()
    val page by vm.page.collectAsState()
    val detail by vm.detail.collectAsState()
    val saved by vm.saved.collectAsState()
    val passed by vm.passed.collectAsState()
    val canUndo by vm.canUndo.collectAsState()
    val savedListings by vm.savedListings.collectAsState()
    val compare by vm.compare.collectAsState()
    val compareListings by vm.compareListings.collectAsState()

    val context = LocalContext.current
    var tab by remember { mutableStateOf(Tab.Discover) }
    var detailSlug: String? by remember { mutableStateOf(null) }
    var lastSlug by remember { mutableStateOf("") }
    var loansOpen by remember { mutableStateOf(false) }
    var loansHome: Listing? by remember { mutableStateOf(null) }
    var compareOpen by remember { mutableStateOf(false) }
    var landlordOpen by remember { mutableStateOf(false) }

    // Opens the detail sheet for a listing.
    fun open(slug: String) {
        lastSlug = slug
        detailSlug = slug
        vm.openDetail(slug)
    }

    fun toggleCompare(slug: String) {
        vm.toggleCompare(slug)
    }

    // Closes the open sheets and switches to the plans tab.
    fun goToPlans() {
        detailSlug = null
        loansOpen = false
        landlordOpen = false
        tab = Tab.Plans
    }

    // Back closes the open sheet first, otherwise returns to Discover.
    BackHandler(detailSlug != null) { detailSlug = null }
    // Only when no detail sheet is open, so back never switches tabs underneath an open detail.
    BackHandler(detailSlug == null && tab != Tab.Discover) { tab = Tab.Discover }
    BackHandler(loansOpen) { loansOpen = false }
    BackHandler(landlordOpen) { landlordOpen = false }
    // Later-registered back handlers take priority, so this one would beat the loans handler
    // above; the !loansOpen guard lets back close loans first, since that sheet draws above
    // compare.
    BackHandler(compareOpen && !loansOpen) { compareOpen = false }

    // A signed-out session gives null, which the screens below treat as not premium.
    val premium = Session.user?.premium
    // Reload the open detail when the premium status changes.
    LaunchedEffect(premium) { detailSlug?.let { vm.openDetail(it) } }
    // Keyed on Unit, so it runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Api.refreshMe() }   // refresh the signed-in user once on start

    // Night gradient backdrop spanning the whole screen.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(night, Color(0xFF0E1330))))) {
    // Safe-area padding on the top and the sides only.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Weight gives the tab content and sheets all height left over after the tray and bar,
        // which stay at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The content draws from t rather than tab, so the outgoing tab keeps its own content
            // during the 260 ms fade.
            Crossfade(targetState = tab, animationSpec = tween(260), label = "tab") { t ->
                when (t) {
                    Tab.Discover -> DiscoverScreen(
                        page = page, filters = filters, activeChips = emptySet(), liked = saved, isPremium = premium ?: false,
                        onApply = vm::applyFilters, onClearChip = {}, onClearAll = { vm.applyFilters(Filters()) }, onLevelOf = {},
                        onLike = vm::like, onPass = vm::pass, onUndo = vm::undo, onOpen = { open(it) }, onLoad = vm::load, canUndo = canUndo,
                    )
                    Tab.Saved -> SavedScreen(
                        saved = saved, listings = savedListings, isPremium = premium ?: false, onRemove = vm::removeFromSaved,
                        onOpen = { open(it) }, onWantLoan = { loansOpen = true; loansHome = null }, onOpenPlans = { tab = Tab.Plans },
                    )
                    Tab.Chat -> InboxScreen()
                    Tab.Plans -> PlansScreen(premium = premium ?: false)
                    Tab.More -> MoreScreen(
                        user = Session.user, onSignOut = { Session.signOut() }, onUpdateProfile = { _, _ -> }, onOpenLoans = {},
                        onOpenSaved = { tab = Tab.Saved }, onOpenPlans = { tab = Tab.Plans }, onOpenChat = { tab = Tab.Chat },
                        onOpenCompare = { compareOpen = true }, onOpenLandlord = { landlordOpen = true },
                    )
                    else -> Unit
                }
            }

            // Detail sheet.
            SheetHost(shown = detailSlug != null) {
                Box(Modifier.fillMaxSize().background(night)) {
                    // On wide screens the sheet is capped at 900 dp and centred over the
                    // full-width night background.
                    Box(Modifier.widthIn(max = 900.dp).fillMaxSize().align(Alignment.Center)) {
                    DetailScreen(
                        detail = detail, isPremium = premium ?: false, onOpenLandlord = {}, onUpgrade = { detailSlug = null; tab = Tab.Plans },
                        onWantLoan = { loansOpen = true; loansHome = null }, onLike = vm::like, onLogin = {}, onMessage = {}, onReport = {}, onEdit = {}, onClose = { detailSlug = null },
                    )
                }
            }
            }

            // Compare sheet.
            SheetHost(shown = compareOpen) {
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 900.dp).fillMaxSize().align(Alignment.Center)) {
                        // Compare closes before the detail opens, because the compare sheet draws
                        // above the detail sheet and would otherwise hide it.
                        CompareScreen(compareListings, { compareOpen = false }, { compareOpen = false; open(it) }, { toggleCompare(it) }, { compareOpen = false; tab = Tab.Browse })
                    }
                }
            }

            // Landlord tools sheet.
            SheetHost(shown = landlordOpen) {
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 720.dp).fillMaxSize().align(Alignment.Center)) {
                        // Landlord tools close first for the same reason: they draw above the
                        // detail sheet.
                        LandlordScreen(onClose = { landlordOpen = false }, onOpen = { landlordOpen = false; open(it) })
                    }
                }
            }

            // Loans sheet.
            SheetHost(shown = loansOpen) {
                // Loans is declared last, so it draws above every other sheet.
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 720.dp).fillMaxSize().align(Alignment.Center)) {
                    LoansScreen(savedListings, loansHome, { loansOpen = false }, ::goToPlans)
                }
            }
            }
        }
        // Compare tray sits above the tab bar; both are hidden while a sheet is open.
        if (detailSlug == null && !loansOpen && !compareOpen && !landlordOpen) {
            // The tray appears only when at least one listing is marked for comparison.
            if (compare.isNotEmpty()) {
                CompareTray(compare, { compareOpen = true }, vm::clearCompare)
            }
            NavBar(tab = tab, savedCount = saved.size, onTab = { tab = it })
        }
    }
    }
}
