package app.dorvelin.android.ui

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.dorvelin.android.ListingsViewModel
import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page

/**
 * Each helper reads .value, so calling it inside a composable subscribes that composable to the
 * state.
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
 * System follows the device setting; On and Off ignore it.
 */
fun isDarkTheme(dark: DarkChoice, systemDark: Boolean): Boolean = when (dark) {
    DarkChoice.System -> systemDark
    DarkChoice.Off -> false
    DarkChoice.On -> true
}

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
    val added = vm.toggleCompare(slug)
    // Only a false result from the view model shows the toast. Its text repeats the cap of 4 that
    // the tray counts against.
    if (!added) Toast.makeText(context, "You can compare up to 4 homes. Remove one first.", Toast.LENGTH_SHORT).show()
}

fun openLoans(loansHome: MutableState<Listing?>, loansOpen: MutableState<Boolean>, home: Listing?) {
    // The home is stored before the flag flips, so the loans sheet never opens showing a stale
    // home. The home may be null.
    setLoansHome(loansHome, home); setLoansOpen(loansOpen, true)
}

/** Open a property's detail. */
fun open(vm: ListingsViewModel, lastSlug: MutableState<String>, detailSlug: MutableState<String?>, slug: String) {
    // lastSlug also keeps the slug after detailSlug is later cleared to null, for example by
    // signIn, so the most recently opened home stays known.
    setLastSlug(lastSlug, slug); setDetailSlug(detailSlug, slug); vm.openDetail(slug)
}

/**
 * Route to the sign-in (Account) tab: close the detail, loans and landlord overlays first so
 * the tab underneath is actually visible.
 */
fun signIn(detailSlug: MutableState<String?>, loansOpen: MutableState<Boolean>, landlordOpen: MutableState<Boolean>, tab: MutableState<Tab>) {
    setDetailSlug(detailSlug, null); setLoansOpen(loansOpen, false); setLandlordOpen(landlordOpen, false); setTab(tab, Tab.Account)
}

/** Slide-up sheet, like a native modal. */
@Composable
private fun SheetHost(visible: Boolean, content: @Composable () -> Unit) {
    // The `{ it }` offset is the content's full height, so the sheet starts and ends fully below
    // its final position. Exit slide and fade share the same 220 ms so they finish together.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(spring(dampingRatio = 0.85f, stiffness = Spring.StiffnessMediumLow)) { it } + fadeIn(initialAlpha = 0f),
        exit = slideOutVertically(tween(220)) { it } + fadeOut(tween(220)),
    ) { content() }
}

/** A centered "popup" card over a softly-dimmed backdrop, like a native modal / browser dialog. */
@Composable
private fun PopupDialog(onDismiss: () -> Unit, width: Dp, maxHeight: Dp, content: @Composable () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false, dismissOnClickOutside = true),
    ) {
        // The 24 dp padding keeps the card off the screen edges.
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            // The shadow uses the same 22 dp rounded shape as the Surface, so it follows the
            // corners instead of a square outline.
            Surface(
                modifier = Modifier.width(width).heightIn(max = maxHeight).shadow(24.dp, RoundedCornerShape(22.dp)),
                shape = RoundedCornerShape(22.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) { content() }
        }
    }
}

/** Compare tray: the selected homes, then a button into the comparison sheet. */
@Composable
private fun CompareTray(listings: List<Listing>, likedToTheCent: Boolean, modifier: Modifier, onRemove: (String) -> Unit, onClear: () -> Unit, onCompare: () -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shape = RoundedCornerShape(28.dp),
        tonalElevation = 2.dp,
        shadowElevation = 8.dp,
        modifier = modifier.semantics { contentDescription = "Comparison tray" },
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("${listings.size} of 4 selected", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
            // Scrolls sideways so up to four address chips fit on a narrow screen.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                listings.forEach { l ->
                    val afford = l.afford(likedToTheCent)
                    // The row is clipped and tinted with the home's affordability tone. Its
                    // description pairs the address with the affordability label for screen
                    // readers.
                    Row(
                        modifier = Modifier.padding(end = 4.dp).clip(CircleShape)
                            .background(afford.tone.control, CircleShape)
                            .semantics { contentDescription = "${l.address}, ${afford.label}" },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip is display only (its click does nothing), and its transparent
                        // container lets the row's tone show through. Removal goes through the
                        // icon button.
                        AssistChip(onClick = {}, label = { Text(l.address, maxLines = 1) }, colors = AssistChipDefaults.assistChipColors(containerColor = Color.Transparent))
                        IconButton(onClick = { onRemove(l.slug) }, modifier = Modifier.size(40.dp).semantics { contentDescription = "Remove ${l.address}" }) {
                            // No description here because the enclosing button already has one.
                            Icon(Icons.Filled.Close, null, Modifier.size(18.dp))
                        }
                    }
                }
            }
            // The sheet needs at least two homes to compare, so zero or one selected leaves the
            // button disabled.
            NeumorphButton(
                text = "Comparison sheet  →",
                onClick = onCompare,
                enabled = listings.size >= 2,
                iconAfter = true,
                variant = NeumorphVariant.Filled,
                modifier = Modifier.fillMaxWidth(),
            )
            // Same threshold as the button's enabled check, so the hint shows exactly while the
            // button is disabled.
            if (listings.size < 2) {
                Text(
                    "Choose two or more qualifying homes to align the ledger.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp),
                )
            }
            Text("Clear all", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp, bottom = 4.dp).clickable { onClear() })
        }
    }
}
