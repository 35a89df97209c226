/*
 * Renders a search form from a read-only Filters snapshot and reports each edit as a fresh copy
 * through the callback, never changing the snapshot itself. The text field and chips show only
 * what the caller passes in, so the caller must store each emitted Filters and supply it on the
 * next composition for input to appear.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.dorvelin.android.data.Filters

/**
 * Search form cell of the listings grid: a city field and BHK chips.
 * Edits are passed back as an updated [Filters] through [onFilters].
 */
class ListingsPaneItem(
    private val filters: Filters,
    private val onFilters: (Filters) -> Unit,
) {
    /**
     * As an operator extension on LazyGridItemScope, an instance is invoked like a function, and
     * only where a grid item scope is the receiver.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Only the text field uses this shape; the chips use a pill shape at 50 percent corners.
        val cardShape = RoundedCornerShape(16.dp)

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each keystroke emits a copy with the new city, and the shown text comes from
            // filters.city, so a caller that drops the update leaves the field unchanged.
            OutlinedTextField(
                value = filters.city,
                onValueChange = { onFilters(filters.copy(city = it)) },
                singleLine = true,
                shape = cardShape,
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                placeholder = { Text("City or neighbourhood") },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = Color.White.copy(alpha = 0.04f),
                    focusedContainerColor = Color.White.copy(alpha = 0.05f),
                    focusedBorderColor = cyan,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )

            // One chip per BHK count.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each tap toggles one count: with bhk holding only 2, tapping 3 emits 2 and 3,
                // and tapping 2 removes it. Counts in bhk outside 1 to 4 get no chip but are kept
                // in every copy.
                items(listOf(1, 2, 3, 4)) { bhk ->
                    FilterChip(
                        shape = RoundedCornerShape(50),
                        selected = bhk in filters.bhk,
                        onClick = {
                            onFilters(
                                filters.copy(
                                    bhk = if (bhk in filters.bhk) filters.bhk - bhk else filters.bhk + bhk
                                )
                            )
                        },
                        label = { Text("$bhk BHK") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = cyan.copy(alpha = 0.2f),
                            selectedLabelColor = cyan,
                        ),
                    )
                }
            }
        }
    }
}
