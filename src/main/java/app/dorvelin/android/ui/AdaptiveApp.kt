/*
 * Builds the app's root Compose screen: the current tab's content, slide-up sheets for a listing's
 * detail, compare, landlord tools and loans, and below them the compare tray and a floating tab
 * bar. View-model flows are collected into State objects, and the screen's own choices (tab, open
 * slug, sheet flags) live in remembered MutableState holders. Both kinds are passed as holders,
 * not values, into the content objects and the small getter and setter functions, so every reader
 * sees the current value. Opening a listing always goes through open, which records the slug and
 * starts the detail load. AdaptiveContent separately drives a list-detail pane scaffold whose
 * navigator decides the selected slug and whether one or two panes show.
 */
package app.dorvelin.android.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dorvelin.android.ListingsViewModel
import app.dorvelin.android.Load
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page
import app.dorvelin.android.data.Session
import kotlinx.coroutines.launch

/**
 * A fixed demo listing whose only use here is as the template for samplePage; its positional
 * values follow the Listing constructor's parameter order.
 */
private val sample = Listing("demo-okhla-2bhk", "Sunny 2 BHK near metro", "APARTMENT", 2, 2, 950, "SEMI_FURNISHED", "Delhi", "Okhla", 28_000, 56_000, 1500, 0, 0, true, "BIKE", true, 3, 6, 0)

/**
 * Eight copies of sample, each with a new first and second property given by position to copy, so
 * index 0 becomes "demo-0" / "Sample listing 1" and index 7 becomes "demo-7" / "Sample listing 8";
 * the Page is wrapped as a successful Load and carries 8 as its second value.
 */
internal val samplePage = Load.Ok(Page((0 until 8).map { sample.copy("demo-$it", "Sample listing ${it + 1}") }, 8))

/** Root screen: the tab content, the sheets on top of it and the bottom bar. */
@Composable
fun AdaptiveApp(vm: ListingsViewModel = viewModel()) {
    // The State objects themselves are handed to the content holders below, so those holders read
    // the latest value whenever they recompose instead of a snapshot taken here.
    val filters = vm.filters.collectAsState()
    val page = vm.page.collectAsState()
    val detail = vm.detail.collectAsState()
    val saved = vm.saved.collectAsState()
    val passed = vm.passed.collectAsState()
    val canUndo = vm.canUndo.collectAsState()
    val savedListings = vm.savedListings.collectAsState()
    val compare = vm.compare.collectAsState()
    val compareListings = vm.compareListings.collectAsState()

    val context = LocalContext.current
    // Plain remember, unlike rememberSaveable, so the tab, open slug and sheet flags start over if
    // the activity is recreated.
    val tab = remember { mutableStateOf(Tab.Discover) }
    val detailSlug = remember { mutableStateOf<String?>(null) }
    // Only open writes lastSlug and nothing here clears it, so it keeps the most recent slug after
    // detailSlug returns to null.
    val lastSlug = remember { mutableStateOf("") }
    val loansOpen = remember { mutableStateOf(false) }
    val loansHome = remember { mutableStateOf<Listing?>(null) }
    val compareOpen = remember { mutableStateOf(false) }
    val landlordOpen = remember { mutableStateOf(false) }
    // Keyed on vm and context only: the captured State and MutableState objects stay the same
    // instances across recompositions, so value changes need no rebuilt holder.
    val tabContent = remember(vm, context) {
        AdaptiveAppTabContent(vm, context, filters, page, passed, saved, canUndo, detail, lastSlug, detailSlug, tab, loansOpen, landlordOpen, loansHome, compare, savedListings)
    }
    val detailContent = remember(vm, context) {
        AdaptiveAppDetailContent(detailSlug, lastSlug, vm, context, detail, saved, loansOpen, landlordOpen, tab, loansHome, compare)
    }
    // No keys, because every value it captures is a remembered MutableState that never changes
    // identity.
    val signIn = remember { AdaptiveAppSignIn(detailSlug, loansOpen, landlordOpen, tab) }

    // Back closes the open sheet first, otherwise returns to Discover.
    BackHandler(detailSlugValue(detailSlug) != null) { setDetailSlug(detailSlug, null) }
    BackHandler(detailSlugValue(detailSlug) == null && tabValue(tab) != Tab.Discover) { setTab(tab, Tab.Discover) }
    // Back goes to the enabled handler registered last, so when two apply the later line here
    // wins; for example, with both the detail and compare sheets open, back closes compare first.
    BackHandler(loansOpenValue(loansOpen)) { setLoansOpen(loansOpen, false) }
    BackHandler(landlordOpenValue(landlordOpen)) { setLandlordOpen(landlordOpen, false) }
    // Disabled while loans is open, so the loans handler above, not this one, takes back in that
    // case.
    BackHandler(compareOpenValue(compareOpen) && !loansOpenValue(loansOpen)) { setCompareOpen(compareOpen, false) }

    // Null when no user is signed in, which is itself a key value for the effect below.
    val premium = Session.user?.premium
    // Reload the open detail when the premium status changes.
    LaunchedEffect(premium) { detailSlugValue(detailSlug)?.let { vm.openDetail(it) } }
    // The Unit key makes this run once each time AdaptiveApp enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { Api.refreshMe() }   // refresh the signed-in user once on start

    // Night gradient backdrop spanning the whole screen.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(night, Color(0xFF0E1330))))) {
    // Safe-area padding on the top and the sides only.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight(1f) gives this box whatever height is left after the tray and tab bar; later
        // children are drawn on top, so the sheets cover the tab content in the order they are
        // declared.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The tab content object is invoked with the target tab; Crossfade keeps the outgoing
            // tab composed for the 260 ms fade.
            Crossfade(targetState = tabValue(tab), animationSpec = tween(260), label = "tab") { t -> tabContent(t) }

            // Detail sheet.
            SheetHost(detailSlugValue(detailSlug) != null) { detailContent() }

            // Compare sheet.
            SheetHost(compareOpenValue(compareOpen)) {
                // Opaque background so the tab content does not show through, with the sheet's
                // content capped at 900 dp and centered on wide screens.
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 900.dp).fillMaxSize().align(Alignment.Center)) {
                        // Opening a listing first closes compare because the detail sheet is
                        // declared earlier and would otherwise sit hidden beneath this one; the
                        // last callback likewise closes it before switching to Browse.
                        CompareScreen(compareListingsValue(compareListings), { setCompareOpen(compareOpen, false) }, { setCompareOpen(compareOpen, false); open(vm, lastSlug, detailSlug, it) }, { toggleCompare(vm, context, it) }, { setCompareOpen(compareOpen, false); setTab(tab, Tab.Browse) })
                    }
                }
            }

            // Landlord tools sheet.
            SheetHost(landlordOpenValue(landlordOpen)) {
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 720.dp).fillMaxSize().align(Alignment.Center)) {
                        // As with compare, this sheet lies above the detail sheet, so it must
                        // close before open shows a listing.
                        LandlordScreen(onClose = { setLandlordOpen(landlordOpen, false) }, onOpen = { setLandlordOpen(landlordOpen, false); open(vm, lastSlug, detailSlug, it) })
                    }
                }
            }

            // Loans sheet.
            SheetHost(loansOpenValue(loansOpen)) {
                Box(Modifier.fillMaxSize().background(night)) {
                    Box(Modifier.widthIn(max = 720.dp).fillMaxSize().align(Alignment.Center)) {
                    // loansHome may be null, in which case LoansScreen gets no chosen home, and
                    // the saved listings are passed as well.
                    LoansScreen(savedListingsValue(savedListings), loansHomeValue(loansHome), { setLoansOpen(loansOpen, false) }, signIn)
                }
            }
            }
        }
        // Compare tray sits above the tab bar; both are hidden while a sheet is open.
        if (detailSlugValue(detailSlug) == null && !loansOpenValue(loansOpen) && !compareOpenValue(compareOpen) && !landlordOpenValue(landlordOpen)) {
            // The tray appears only when the compare set has at least one slug; clearing goes
            // straight to the view model.
            if (compareValue(compare).isNotEmpty()) {
                CompareTray(compareValue(compare), { setCompareOpen(compareOpen, true) }, vm::clearCompare)
            }
            // The Saved badge shows the size of the saved-slug list.
            NavBar(tabValue(tab), savedValue(saved).size) { setTab(tab, it) }
        }
    }
    }
}

/**
 * Thin readers that take the holder and read its value at the call site, so a composable calling
 * them subscribes to changes.
 */
fun filtersValue(filters: State<Filters>) = filters.value
fun pageValue(page: State<Load<Page>>) = page.value
fun detailValue(detail: State<Load<ListingDetail>>) = detail.value
fun savedValue(saved: State<List<String>>) = saved.value
fun passedValue(passed: State<List<String>>) = passed.value
fun canUndoValue(canUndo: State<Boolean>) = canUndo.value
fun savedListingsValue(savedListings: State<List<Listing>>) = savedListings.value
fun compareValue(compare: State<List<String>>) = compare.value
private fun compareListingsValue(compareListings: State<List<Listing>>) = compareListings.value

/**
 * System follows the caller's systemDark flag; Off and On ignore it.
 */
fun isDarkTheme(dark: DarkChoice, systemDark: Boolean): Boolean = when (dark) {
    DarkChoice.System -> systemDark
    DarkChoice.Off -> false
    DarkChoice.On -> true
}

/**
 * Paired getters and setters over the remembered holders; writing a value recomposes every reader
 * of that holder.
 */
private fun tabValue(tab: MutableState<Tab>) = tab.value
fun setTab(tab: MutableState<Tab>, value: Tab) { tab.value = value }
fun detailSlugValue(detailSlug: MutableState<String?>) = detailSlug.value
fun setDetailSlug(detailSlug: MutableState<String?>, slug: String?) { detailSlug.value = slug }
fun lastSlugValue(lastSlug: MutableState<String>) = lastSlug.value
private fun setLastSlug(lastSlug: MutableState<String>, slug: String) { lastSlug.value = slug }
private fun loansOpenValue(loansOpen: MutableState<Boolean>) = loansOpen.value
private fun setLoansOpen(loansOpen: MutableState<Boolean>, open: Boolean) { loansOpen.value = open }
private fun loansHomeValue(loansHome: MutableState<Listing?>) = loansHome.value
private fun setLoansHome(loansHome: MutableState<Listing?>, listing: Listing?) { loansHome.value = listing }
private fun compareOpenValue(compareOpen: MutableState<Boolean>) = compareOpen.value
private fun setCompareOpen(compareOpen: MutableState<Boolean>, open: Boolean) { compareOpen.value = open }
private fun landlordOpenValue(landlordOpen: MutableState<Boolean>) = landlordOpen.value
fun setLandlordOpen(landlordOpen: MutableState<Boolean>, open: Boolean) { landlordOpen.value = open }

/** Toggle a home in the compare set; reports when the 4-home cap is hit. */
fun toggleCompare(vm: ListingsViewModel, context: android.content.Context, slug: String) {
    // A false result from the view model's toggle shows the cap message; the compare set itself is
    // changed only by the view model.
    val added = vm.toggleCompare(slug)
    if (!added) Toast.makeText(context, "You can compare up to 4 homes. Remove one first.", Toast.LENGTH_SHORT).show()
}

fun openLoans(loansHome: MutableState<Listing?>, loansOpen: MutableState<Boolean>, home: Listing?) {
    // The home is set before the sheet flag, so the loans sheet's first frame already sees it;
    // null is allowed and means no chosen home.
    setLoansHome(loansHome, home); setLoansOpen(loansOpen, true)
}

/** Open a property's detail. */
fun open(vm: ListingsViewModel, lastSlug: MutableState<String>, detailSlug: MutableState<String?>, slug: String) {
    // The slug is stored first, then the sheet becomes visible, then the view model starts loading
    // its detail.
    setLastSlug(lastSlug, slug); setDetailSlug(detailSlug, slug); vm.openDetail(slug)
}

/**
 * Route to the sign-in (Account) tab: close the detail, loans and landlord overlays first so
 * the tab underneath is actually visible.
 */
fun signIn(detailSlug: MutableState<String?>, loansOpen: MutableState<Boolean>, landlordOpen: MutableState<Boolean>, tab: MutableState<Tab>) {
    // Overlays are cleared before the tab changes, since any of them left open would cover the
    // Account tab.
    setDetailSlug(detailSlug, null); setLoansOpen(loansOpen, false); setLandlordOpen(landlordOpen, false); setTab(tab, Tab.Account)
}

/** Slide-up sheet, like a native modal. */
@Composable
private fun SheetHost(visible: Boolean, content: @Composable () -> Unit) {
    // Each slide offset lambda returns the full height, so the sheet enters from just below the
    // screen on a soft spring and leaves the same way, sliding and fading over 220 ms.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow)) { it } + fadeIn(initialAlpha = 0f),
        exit = slideOutVertically(tween(220)) { it } + fadeOut(tween(220)),
    ) { content() }
}

/** A centered "popup" card over a softly-dimmed backdrop, like a native modal / browser dialog. */
@Composable
private fun PopupDialog(onDismiss: () -> Unit, width: Dp, maxHeight: Dp, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the width argument take effect, and
    // decorFitsSystemWindows = false lets the dialog draw under the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false, dismissOnClickOutside = true),
    ) {
        // The 24 dp padding keeps the card away from the screen edges, and the card's height is
        // capped at maxHeight.
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier.width(width).heightIn(max = maxHeight).shadow(24.dp, RoundedCornerShape(22.dp)),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) { content() }
        }
    }
}

// NavBar draws the bottom tab bar with animated, glowing tab items and an optional
// badge on the saved tab.
@Composable
private fun NavBar(current: Tab, savedCount: Int, onSelect: (Tab) -> Unit) {
    // The bar is padded inside the navigation-bar inset so it floats above it.
    // Floating pill + frosted fill + cyan glow.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The capsule stops growing at 420 dp wide on large screens and stays centered by the
        // outer box.
        Row(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                // cyan ambient glow under the floating capsule
                .shadow(18.dp, RoundedCornerShape(30.dp), spotColor = violet, ambientColor = cyan)
                .clip(RoundedCornerShape(30.dp))
                .background(Color(0xE60F1530))
                .border(1.dp, glassBorder, RoundedCornerShape(30.dp))
                .padding(6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Tab.entries has a fixed order, so each tab's remembered animation and interaction
            // source stay with the same tab across recompositions.
            Tab.entries.forEach { tab ->
                val selected = tab == current
                // icon bounces (overshoot) + the glow plate breathes on selection
                val scale by animateFloatAsState(
                    if (selected) 1.12f else 1f,
                    spring(dampingRatio = 0.4f, stiffness = 1500f),
                    label = "s",
                )
                // glow runs from 0 to 1 and is multiplied by 0.16 below, so a selected tab's plate
                // reaches 16% cyan alpha and an unselected one fades to fully clear.
                val glow by animateFloatAsState(
                    if (selected) 1f else 0f,
                    tween(260),
                    label = "g",
                )
                // No ripple; the glow plate shows the selection instead
                val interactionSource = remember { MutableInteractionSource() }
                // weight(1f) splits the row's width equally between all tabs.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(cyan.copy(alpha = glow * 0.16f)) // breathing selection glow
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onSelect(tab) },
                        )
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Box(contentAlignment = Alignment.TopStart) {
                        // The scale is applied in graphicsLayer, so the bounce changes only how
                        // the icon is drawn, not its 24 dp layout size.
                        Icon(
                            tab.icon, tab.label,
                            modifier = Modifier
                                .size(24.dp)
                                .graphicsLayer {
                                    // The spring's 0.4 damping overshoots past 1.12 before
                                    // settling, which gives the bounce.
                                    scaleX = scale
                                    scaleY = scale
                                },
                            tint = if (selected) cyan else Color.White.copy(alpha = 0.55f),
                        )
                        // The badge appears only on the Saved tab and only for a positive count.
                        if (tab == Tab.Saved && savedCount > 0) {
                            // The 18 dp start padding shifts the badge to the right, so it sits
                            // near the icon's top-right corner instead of covering it.
                            Text(
                                "$savedCount",
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(start = 18.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(amber)
                                    .padding(horizontal = 4.dp),
                                color = night, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The label uses the same cyan or dimmed white as the icon and turns bold when
                    // selected.
                    Text(
                        tab.label,
                        color = if (selected) cyan else Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun AdaptiveContent(
    filters: Filters,
    page: Load<Page>,
    detail: Load<ListingDetail>,
    saved: Set<String> = emptySet(),
    onFilters: (Filters) -> Unit,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
    onMore: () -> Unit = {},
    onToggleSave: (String) -> Unit = {},
    onSignIn: () -> Unit = {},
    onLoan: (Listing) -> Unit = {},
    compare: Set<String> = emptySet(),
    onToggleCompare: (String) -> Unit = {},
) {
    // Destinations are keyed by listing slug, so contentKey below is the selected slug.
    val navigator = rememberListDetailPaneScaffoldNavigator<String>()
    val scope = rememberCoroutineScope()
    // Back is handled here only while the navigator has somewhere to go back to, leaving other
    // back handlers in charge otherwise.
    BackHandler(navigator.canNavigateBack()) { scope.launch { navigator.navigateBack() } }

    // Null until a listing is navigated to, and null again after navigating back to the bare list.
    val selected = navigator.currentDestination?.contentKey
    // Fire the open whenever the detail destination becomes current. Runs as an effect keyed
    // on the selection, so it does not re-run on every recomposition.
    LaunchedEffect(selected) { selected?.let(onOpen) }
    // When only one pane shows at a time, the detail pane needs a back button to reach the list.
    val singlePane = navigator.scaffoldValue[ListDetailPaneScaffoldRole.List] == PaneAdaptedValue.Hidden

    ListDetailPaneScaffold(
        directive = navigator.scaffoldDirective,
        value = navigator.scaffoldValue,
        listPane = {
            AnimatedPane {
                // The list gets the selected slug so it can mark it, and the compare set and
                // toggle are passed through unchanged.
                ListingsPane(
                    filters, page, selected, onFilters, onRetry,
                    onOpen = { id -> scope.launch { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, id) } },
                    onMore = onMore,
                    compare = compare,
                    onCompare = onToggleCompare,
                )
            }
        },
        detailPane = {
            AnimatedPane {
                // EmptyDetail until a home is picked. onBack is null in two-pane layouts, where
                // the list stays visible beside the detail.
                if (selected == null) EmptyDetail() else DetailPane(
                    selected, detail,
                    onBack = if (singlePane) ({ scope.launch { navigateBack(navigator) } }) else null,
                    saved = selected in saved, onToggleSave = { onToggleSave(selected) }, onSignIn = onSignIn, onLoan = onLoan,
                    compared = selected in compare, onToggleCompare = { onToggleCompare(selected) },
                )
            }
        },
    )
}
