/*
 * Renders a scrollable grid of rental listings: a header, a filter bar, then a loading, error,
 * empty or card section chosen from the Load<Page> the caller passes in. ListingsPane owns no
 * filter or page state. Filter edits, retries, card taps, compare toggles and load-more requests
 * all go back up through callbacks, and the caller answers with new arguments. The pane keeps only
 * the last successful page, so the header count survives a reload. ListingCard plays a staggered
 * entrance and draws a gradient rim plus hudCorners brackets over the listing image.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Verified
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.Page

/**
 * Shared rim brush for every card. The selected card draws it with a thicker stroke.
 */
val GlassBorder = Brush.linearGradient(
    listOf(Cyan.copy(alpha = 0.7f), Violet.copy(alpha = 0.5f), Amber.copy(alpha = 0.7f))
)

/**
 * Grid of listings for one Load<Page> state. Leaving onCompare null hides the compare button on
 * every card, and a slug is marked as compared only when it is in compare.
 */
@Composable
fun ListingsPane(
    filters: Filters,
    page: Load<Page>,
    selectedSlug: String?,
    onFilters: (Filters) -> Unit,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
    onMore: () -> Unit = {},
    compare: Set<String> = emptySet(),
    onCompare: ((String) -> Unit)? = null,
) {
    // Last successfully loaded page, kept across later loading states.
    val lastPage = remember { arrayOfNulls<Page>(1) }
    // The one-slot array is remembered, so it outlives recompositions, and writing to it does not
    // trigger another one. Only Ok overwrites it, so Loading or Failed after page A still sees A.
    // For example, Ok(A) then Loading keeps A.baseTotal in the header.
    if (page is Load.Ok) lastPage[0] = page.value
    val shown = lastPage[0]

    // Adaptive fits as many columns of at least 260dp as the width allows. At 600dp, 568dp remains
    // after padding, and (568 + 14) / (260 + 14) gives 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(260.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // maxLineSpan makes the header and filter bar take a whole row whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) { ListingsHeader(filters, shown, onFilters) }
        item(span = { GridItemSpan(maxLineSpan) }) { FilterBar(filters, onFilters) }
        when (page) {
            // The spinner appears only before any page has loaded. A reload after a success adds
            // nothing below the filter bar, while the header keeps the old count.
            Load.Loading -> if (shown == null) {
                item(span = { GridItemSpan(maxLineSpan) }) { loadingPlaceholder() }
            }
            is Load.Failed -> item(span = { GridItemSpan(maxLineSpan) }) { ErrorState(page, onRetry) }
            is Load.Ok -> {
                // The empty placeholder is followed by an empty itemsIndexed, which adds no cells,
                // but hasMore is still checked.
                if (page.value.items.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) { emptyPlaceholder() }
                }
                // Keying by slug ties each card's remembered animation to its listing rather than
                // its position. Lazy grids throw if two items share a key, so slugs must be unique
                // within a page.
                itemsIndexed(
                    page.value.items,
                    key = { _, it -> it.slug },
                ) { i, l ->
                    ListingCard(
                        l = l, index = i, selected = l.slug == selectedSlug,
                        compared = l.slug in compare, onCompare = onCompare?.let { cmp -> { cmp(l.slug) } },
                        onClick = { onOpen(l.slug) },
                    )
                }
                // The load-more row appears only when the page reports more results.
                if (page.value.hasMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) { LoadMore(page, onMore) }
                }
            }
        }
    }
}

/** Draws corner brackets over the content, [len] long and [inset] in from each edge. */
fun Modifier.hudCorners(color: Color = Cyan, len: Float = 26f, inset: Float = 10f): Modifier = drawWithContent {
    // Content is drawn first so the brackets sit on top of it.
    drawContent()
    // The Stroke only supplies its width; drawLine takes it as strokeWidth. len, inset and the
    // width are raw pixels, not dp.
    val s = Stroke(width = 3f)
    val w = size.width; val h = size.height
    // Draws two lines from a corner point, one horizontal and one vertical, each len long, with dx
    // and dy signs pointing inward. On a 300px-wide box with inset 10, the top-right bracket
    // starts at (290, 10) and ends at (264, 10) and (290, 36).
    fun br(x: Float, y: Float, dx: Float, dy: Float) {
        drawLine(color, Offset(x, y), Offset(x + dx * len, y), strokeWidth = s.width)
        drawLine(color, Offset(x, y), Offset(x, y + dy * len), strokeWidth = s.width)
    }
    br(inset, inset, 1f, 1f)             // TL
    br(w - inset, inset, -1f, 1f)        // TR
    br(inset, h - inset, 1f, -1f)        // BL
    br(w - inset, h - inset, -1f, -1f)   // BR
}

/**
 * One listing tile. The whole tile calls onClick, and the compare icon, when shown, calls
 * onCompare instead.
 */
@Composable
fun ListingCard(l: Listing, index: Int, selected: Boolean, compared: Boolean = false, onCompare: (() -> Unit)? = null, onClick: () -> Unit) {
    // Staggered fade+rise entrance.
    val enter = remember { Animatable(0f) }
    // Runs once each time the card enters composition, starting from the remembered 0f. The delay
    // caps the index at 8, so index 3 waits 210ms and any index from 8 up waits 560ms.
    LaunchedEffect(Unit) {
        enter.animateTo(1f, tween(450, delayMillis = index.coerceAtMost(8) * 70, easing = FastOutSlowInEasing))
    }
    val shape = RoundedCornerShape(20.dp)
    // Order matters: the shadow comes before the clip so it is not cut off, the rim is drawn after
    // the content so it lies on top, and clickable comes after the clip so the ripple follows the
    // rounded shape. The entrance starts 60px low at zero alpha.
    Column(
        modifier = Modifier
            .graphicsLayer { alpha = enter.value; translationY = (1f - enter.value) * 60f }   // fade+rise reveal
            .fillMaxWidth()
            .shadow(if (selected) 18.dp else 6.dp, shape, ambientColor = Cyan, spotColor = Violet)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF182041), Color(0xFF0F1530))))
            .drawWithContent {                                    // cyan→violet→amber glass rim
                drawContent()
                // The corner radius is converted to pixels so the rim matches the 20dp clip shape.
                // The selected card uses a 3.5px stroke, others 1.5px.
                drawRoundRect(
                    GlassBorder, cornerRadius = CornerRadius(20.dp.toPx()),
                    style = Stroke(width = if (selected) 3.5f else 1.5f),
                )
            }
            .clickable(onClick = onClick),
    ) {
        // The image area is fixed at 16:9, so cards in one row share the same image height.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .hudCorners(color = Cyan.copy(alpha = 0.85f)),
        ) {
            ListingImage(l, false)
            // soft scrim behind the amber rent, fading from transparent into the image
            Box(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC0A0E1A))))
                    .padding(start = 14.dp, top = 22.dp, end = 14.dp, bottom = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(rupees(l.rent), color = Amber, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                    Text(" /mo", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
            // clickable comes before the inner 7dp padding, so the whole 34dp circle takes taps
            // while the icon is inset. The content description switches with compared so that
            // screen readers announce the action.
            if (onCompare != null) {   // compare button, shown only when comparing is enabled
                Icon(
                    Icons.Filled.CompareArrows,
                    contentDescription = if (compared) "Remove ${l.title} from comparison" else "Compare ${l.title}",
                    modifier = Modifier
                        .align(Alignment.TopStart).padding(10.dp).size(34.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (compared) Cyan else Color(0x990A0E1A))
                        .clickable(onClick = onCompare).padding(7.dp),
                    tint = if (compared) Night else Color.White,
                )
            }
            // The badge is drawn only for verified listings, at the top end, opposite the compare
            // button.
            if (l.verified) {
                Row(
                    Modifier.align(Alignment.TopEnd).padding(14.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Cyan.copy(alpha = 0.18f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Verified, null, modifier = Modifier.padding(end = 4.dp), tint = Cyan)
                    Text("Verified", color = Cyan, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                l.title, style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Missing values and a blank city are dropped before joining. For example, bhk 2, no
            // area, a locality and a blank city give "2 BHK · <locality>". If every value is
            // absent, the line is empty.
            val sub = listOfNotNull(
                l.bhk?.let { "$it BHK" },
                l.builtUpSqft?.let { "$it sq ft" },
                l.locality,
                l.city.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            Text(
                sub, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The count of the last loaded page and the filters in force, with a way to clear them. */
@Composable
private fun ListingsHeader(filters: Filters, shown: Page?, onFilters: (Filters) -> Unit) {
    // weight(1f) on the text column pushes the clear button to the row's end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // baseTotal counts the homes under the rent cap; total ignores the cap.
            Text(shown?.let { "${it.baseTotal} homes" } ?: "Homes", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            // The city is trimmed and the BHK set is sorted before joining, with the postfix added
            // once at the end. For example, city "Pune" and bhk {3, 1} with no rent cap give "Pune
            // · 1, 3 BHK".
            val parts = listOfNotNull(
                filters.city.trim().takeIf { it.isNotEmpty() },
                filters.maxRent?.let { "up to ${rupees(it)}" },
                filters.bhk.sorted().takeIf { it.isNotEmpty() }?.joinToString(", ", postfix = " BHK"),
            )
            Text(
                if (parts.isEmpty()) "Every city, any budget" else parts.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )
        }
        // The button appears only when filters differ from a default Filters() by equals, and
        // tapping it sends those defaults back up.
        if (filters != Filters()) TextButton(onClick = { onFilters(Filters()) }) { Text("Clear filters") }
    }
}

/** The city field and BHK chips. */
@Composable
private fun LazyGridItemScope.FilterBar(filters: Filters, onFilters: (Filters) -> Unit) =
    with(ListingsPaneItem(filters, onFilters)) { invoke() }

/**
 * Shown only while loading with no earlier page.
 */
@Composable
private fun loadingPlaceholder() {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = Cyan)
        Text("Loading homes…", Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Shown for a successful page with no items.
 */
@Composable
private fun emptyPlaceholder() {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("No homes match these filters", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Try another city, more BHK counts or a higher budget.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Shows the failure's message with a retry button that calls onRetry.
 */
@Composable
fun ErrorState(page: Load.Failed, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Couldn't load homes", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(page.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text("Try again") }
    }
}

/**
 * Counts the items in this page's list against baseTotal, so 20 items out of 57 reads "Load more
 * (20 of 57 shown)".
 */
@Composable
private fun LoadMore(page: Load.Ok<Page>, onMore: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        OutlinedButton(onClick = onMore) { Text("Load more (${page.value.items.size} of ${page.value.baseTotal} shown)") }
    }
}
