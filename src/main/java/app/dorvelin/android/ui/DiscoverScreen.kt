/*
 * Shows the Discover swipe deck and its commit animation. DiscoverScreen works out the deck from
 * the loaded page minus saved and passed slugs, and picks a loading, empty or deck branch. When a
 * deck is shown, it passes the top card to TopCard. TopCard owns the card's drag offset and stamp
 * progress. A button press reaches TopCard as a Cmd, and commitTopCard then animates the card away
 * and reports save or pass; a drag reports through swipe instead. DeckCard draws one listing, and
 * shows the loaded detail only when that detail belongs to the same listing.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page
import kotlin.math.abs

/** Sends a committed card off the screen towards its side, ticks, then reports the decision. */
internal suspend fun commitTopCard(
    haptic: HapticFeedback,
    off: Animatable<Offset, AnimationVector2D>,
    wPx: Float,
    onDecided: (Listing, Boolean) -> Unit,
    listing: Listing,
    right: Boolean,
) {
    // The card flies to one and a half widths past its resting point on the chosen side and keeps
    // its current vertical offset. For example, with wPx 1080 a save ends at x 1620 and a pass at
    // x -1620.
    off.animateTo(Offset(if (right) wPx * 1.5f else -wPx * 1.5f, off.value.y), tween(220))
    // The tick and the decision wait until the animation has finished, so the card is fully off
    // screen before the caller removes it from the deck.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onDecided(listing, right)
}

/**
 * The swipe deck under the budget hero: the page's homes that are neither saved nor passed, top
 * card first. Right or the heart saves, left or the cross passes, a tap opens the detail.
 */
@Composable
fun DiscoverScreen(
    filters: Filters,
    page: Load<Page>,
    passed: List<String>,
    saved: List<String>,
    canUndo: Boolean,
    detail: Load<ListingDetail?>,
    setFilters: (Filters) -> Unit,
    swipe: (String, Boolean) -> Unit,
    undo: () -> Unit,
    loadMore: () -> Unit,
    retryDetail: (String) -> Unit,
    openListing: (String) -> Unit,
    save: (String) -> Unit,
    pass: (String) -> Unit,
    shortlist: () -> Unit,
    refresh: () -> Unit,
    goHome: () -> Unit,
    resetPassed: () -> Unit,
) {
    // A page that is loading or failed gives null here, and so an empty deck.
    val ok = (page as? Load.Ok)?.value
    // A home leaves the deck as soon as its slug is in saved or passed. For example, with page
    // slugs a, b and c, saved [b] and passed [c], the deck is [a]. Undoing a decision brings the
    // home back, in page order.
    val deck = ok?.items.orEmpty().filter { it.slug !in saved && it.slug !in passed }
    val top = deck.firstOrNull()
    // The top card's detail is loaded as it comes up.
    LaunchedEffect(top?.slug) { top?.let { loadListingDetail(retryDetail, it) } }
    // Nearing the end of the deck loads the next page.
    LaunchedEffect(deck.size, ok?.hasMore) { if (ok?.hasMore == true && deck.size <= 3) loadMore() }
    // Set by the pass and save buttons, and read by TopCard. TopCard clears it through onCmdDone
    // once the decision is made.
    var cmd by remember { mutableStateOf<Cmd?>(null) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // With a rent cap the page's baseTotal is the capped count and total the uncapped one.
        HeroHeader(filters.maxRent, ok?.baseTotal, ok?.total) { setFilters(filters.copy(maxRent = it)) }
        when {
            // A failed page is checked first, so its error replaces both the deck and the spinner.
            page is Load.Failed -> ErrorState(page, refresh)
            // When every home on the loaded pages has been decided but more pages exist, a spinner
            // shows. The deck is then empty, so the effect above asks for the next page.
            ok == null || (top == null && ok.hasMore) -> Box(Modifier.fillMaxWidth().height(200.dp), Alignment.Center) {
                CircularProgressIndicator(color = cyan)
            }
            // This branch is reached only when the last page is loaded and no undecided home is
            // left.
            top == null -> Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("You've seen every home here", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text("Change the budget, look through your shortlist, or go over the homes you passed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = shortlist) { Text("Open Shortlist") }
                // Offered only when something was passed. The passed list is reset before goHome
                // runs.
                if (passed.isNotEmpty()) OutlinedButton(onClick = { resetPassed(); goHome() }) { Text("See passed homes again") }
            }
            else -> {
                // A fixed 440dp height gives both stacked cards, and the top card's width in
                // pixels, a bounded size.
                Box(Modifier.fillMaxWidth().height(440.dp)) {
                    // The next card waits under the top one.
                    deck.getOrNull(1)?.let { next ->
                        DeckCard(next, null, Modifier.graphicsLayer { scaleX = 0.94f; scaleY = 0.94f; translationY = 24f })
                    }
                    // Keying on the slug gives each new top card a fresh TopCard, so the offset
                    // and progress left by the card that flew away do not carry over.
                    key(top.slug) { TopCard(top, detail, cmd, { cmd = null }, swipe, save, pass, retryDetail, openListing) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // Passing by button goes through TopCard as a command, so the card animates
                    // away just as a swipe would, instead of vanishing at once.
                    FilledIconButton({ cmd = Cmd(save = false) }, colors = IconButtonDefaults.filledIconButtonColors(containerColor = panel)) {
                        Icon(Icons.Filled.Close, "Pass", tint = rose)
                    }
                    // Undo runs directly. When canUndo is false the button is disabled and its
                    // icon turns gray.
                    FilledIconButton(undo, enabled = canUndo, colors = IconButtonDefaults.filledIconButtonColors(containerColor = panel)) {
                        Icon(Icons.AutoMirrored.Filled.Undo, "Undo", tint = if (canUndo) amber else Color.Gray)
                    }
                    FilledIconButton({ cmd = Cmd(save = true) }, colors = IconButtonDefaults.filledIconButtonColors(containerColor = panel)) {
                        Icon(Icons.Filled.Favorite, "Save", tint = cyan)
                    }
                }
            }
        }
    }
}

/** The top card: follows a drag, shows its progress, and is committed by a swipe or a [Cmd]. */
@Composable
private fun TopCard(
    top: Listing,
    detail: Load<ListingDetail?>,
    cmd: Cmd?,
    onCmdDone: () -> Unit,
    swipe: (String, Boolean) -> Unit,
    save: (String) -> Unit,
    pass: (String) -> Unit,
    retryDetail: (String) -> Unit,
    openListing: (String) -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    // The card's full width in pixels. It scales the commit distance, the tilt and the parallax.
    val wPx = constraints.maxWidth.toFloat()
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Remembered per TopCard instance. The key on the slug gives every new card a zero offset.
    val off = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Restarted when the width changes, so the collector always holds the current width. It
    // observes only the horizontal distance, whichever way the card moves.
    LaunchedEffect(wPx) { snapshotFlow { abs(off.value.x) }.collect(TopCardProgress(progress, wPx)) }
    // Keyed on the command, so every change of cmd relaunches this effect. When cmd becomes null
    // the effect runs again and does nothing.
    LaunchedEffect(cmd) {
        // The command is cleared together with the decision, so the next card doesn't take it too.
        cmd?.let { commitTopCard(haptic, off, wPx, { l, right -> onCmdDone(); if (right) save(l.slug) else pass(l.slug) }, top, it.save) }
    }
    // The tilt is 12 degrees at a full width of drag. For example, dragging half the width to the
    // right tilts the card by 6 degrees. The image shifts by up to 3 units of parallax in the same
    // way. Drag handling is keyed on the slug and the width, and reports through swipe rather than
    // through save or pass.
    DeckCard(
        top, detail,
        Modifier
            .graphicsLayer { translationX = off.value.x; translationY = off.value.y; rotationZ = off.value.x / wPx * 12f }
            .pointerInput(top.slug, wPx, TopCardDragHandler(scope, off, wPx, haptic, { l, right -> swipe(l.slug, right) }, top)),
        parallax = { off.value.x / wPx * 3f },
        onRetry = { retryDetail(top.slug) },
    ) { openListing(top.slug) }
    // A stamp shows which way the card is going, stronger as the drag nears the commit point.
    if (progress.floatValue > 0f) {
        // The sign of the offset picks the stamp: SAVE sits top-left while the card moves right,
        // and PASS sits top-right while it moves left.
        val right = off.value.x > 0
        Text(
            if (right) "SAVE" else "PASS",
            Modifier.align(if (right) Alignment.TopStart else Alignment.TopEnd).padding(24.dp)
                .graphicsLayer { alpha = progress.floatValue }
                .border(2.dp, if (right) cyan else rose, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (right) cyan else rose, fontSize = 24.sp, fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Draws one listing card: the image on top, then rent, title and place. The stacked card is given
 * a null detail, which shows no detail row, and no click handler, which leaves it ignoring taps.
 */
@Composable
private fun DeckCard(
    l: Listing,
    detail: Load<ListingDetail?>?,
    modifier: Modifier,
    parallax: () -> Float = { 0f },
    onRetry: () -> Unit = {},
    onClick: (() -> Unit)? = null,
) {
    // Clicks are attached only when onClick is given, so the card underneath never takes a tap
    // meant for the top card.
    Column(
        modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)).background(panel)
            .border(1.dp, glassBorder, RoundedCornerShape(24.dp)).let { if (onClick != null) it.clickable(onClick = onClick) else it },
    ) {
        // The image takes whatever height is left after the text column below it.
        Box(Modifier.fillMaxWidth().weight(1f)) { ListingImage(l, parallax = parallax) }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The rent is shown on every card, formatted by rupees.
            Text(rupees(l.rent) + " / month", color = amber, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(l.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            // Missing parts are dropped, so the separators never stand alone. For example, bhk 2,
            // a locality and a blank city give "2 BHK · <locality>".
            Text(
                listOfNotNull(l.bhk?.let { "$it BHK" }, l.locality, l.city.takeIf { it.isNotBlank() }).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
            )
            // Detail text shows only when the loaded detail's slug matches this card. This keeps a
            // previous card's detail off a new top card while the new detail loads. The summary
            // comes first; otherwise up to four amenities are shown, and an empty amenity list
            // shows nothing.
            when (detail) {
                is Load.Ok -> detail.value?.takeIf { it.listing.slug == l.slug }?.let { d ->
                    (d.summary ?: d.amenities.take(4).joinToString(" · ").takeIf { it.isNotEmpty() })?.let {
                        Text(it, fontSize = 13.sp, maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                is Load.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The message takes the row's spare width, so the Retry button always stays
                    // visible.
                    Text(detail.message, fontSize = 13.sp, color = rose, modifier = Modifier.weight(1f))
                    TextButton(onClick = onRetry) { Text("Retry") }
                }
                else -> Unit
            }
        }
    }
}
