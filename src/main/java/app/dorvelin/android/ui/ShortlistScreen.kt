/*
 * Renders a shortlist of listings. With no items it shows a prompt whose button calls onDiscover;
 * otherwise it shows a grid of cards. Each card reports its slug to onOpen when tapped and to
 * onCompare from its button. The caller owns the compare set and passes it back in, so a label
 * changes only after the caller updates that set.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.data.Listing

/**
 * Holds no state of its own; compare and onCompare default to an empty set and a no-op, so callers
 * without comparison still see a Compare button that does nothing.
 */
@Composable
fun ShortlistScreen(
    items: List<Listing>,
    onOpen: (String) -> Unit,
    onDiscover: () -> Unit,
    compare: Set<String> = emptySet(),
    onCompare: (String) -> Unit = {},
) {
    // Empty state: prompt the user to go back to Discover
    if (items.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = Cyan.copy(alpha = 0.6f),
            )
            Text(
                "Nothing shortlisted yet",
                modifier = Modifier.padding(top = 12.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                "Swipe right on a home in Discover to keep it here.",
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(onClick = onDiscover) {
                Text("Go to Discover")
            }
        }
        // Returning here keeps the grid from showing only a "0 shortlisted" header.
        return
    }

    // Adaptive fits as many columns of at least 260dp as the width allows; for example, 600dp
    // minus 32dp padding leaves 568, and (568+14)/(260+14) gives two columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(260.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Full-width header row
        item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "${items.size} shortlisted",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        // Keys by slug so cards keep their identity when the list changes; slugs must be unique,
        // because lazy grids reject duplicate keys.
        itemsIndexed(items, key = { _, it -> it.slug }) { _, listing ->
            Column(modifier = Modifier.clickable { onOpen(listing.slug) }) {
                Text(listing.slug)
                // The button takes its own tap, so pressing it calls onCompare instead of the
                // card's onOpen.
                Button(onClick = { onCompare(listing.slug) }) {
                    Text(if (listing.slug in compare) "Comparing" else "Compare")
                }
            }
        }
    }
}
