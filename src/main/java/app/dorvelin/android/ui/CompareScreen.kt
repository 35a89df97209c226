/*
 * Renders a side-by-side comparison table of rental listings, plus a compact tray that reports how
 * many homes are selected. CompareScreen shows an empty prompt when fewer than two listings are
 * passed. Otherwise it draws a header row of titles, then one row for each entry of ROWS, whose
 * function turns a Listing into display text and an optional number. The numbers decide which
 * value in a row is highlighted as best, and the texts decide which rows are shaded. Opening,
 * removing and browsing are handed to the caller through slug-based callbacks, and this code keeps
 * no selection state of its own.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvelin.android.data.Listing

/**
 * Width of each listing column; with LABEL it fixes the table width at LABEL plus one COL per
 * item, which is why the table scrolls horizontally.
 */
private val COL = 156.dp
private val LABEL = 108.dp

/**
 * Turns an enum-style string into sentence case, e.g. "SEMI_FURNISHED" becomes "semi furnished"
 * and then "Semi furnished"; null stays null so callers can fall back to "Not specified".
 */
private fun title(s: String?): String? = s?.lowercase()?.replace('_', ' ')
    ?.replaceFirstChar { it.uppercase() }

/**
 * Upfront cost that counts each missing charge as zero, e.g. rent 20000, deposit 60000, no
 * brokerage and 5000 one-time gives 85000.
 */
private fun moveIn(l: Listing): Int =
    (l.rent ?: 0) + (l.deposit ?: 0) + (l.brokerage ?: 0) + (l.oneTimeCharges ?: 0)

/**
 * Each entry pairs a label, a flag for which number wins (false means lowest, true means highest,
 * null means no winner) and a function that builds the cell. Only cells given a number can be
 * highlighted, and list order is display order.
 */
private val ROWS: List<Row2> = listOf(
    Row2("Monthly rent", false, { L -> Cell(rupees(L.rent), L.rent) }),
    Row2("Security deposit", false, { L -> Cell(rupees(L.deposit), L.deposit) }),
    Row2("Maintenance / month", false, { L -> Cell(rupees(L.maintenance ?: 0), L.maintenance ?: 0) }),
    Row2("To move in", false, { L -> val m = moveIn(L); Cell(rupees(m), m) }),
    Row2("BHK", null, { L -> Cell(L.bhk?.toString() ?: "Not specified") }),
    Row2("Built-up area", true, { L -> Cell(L.builtUpSqft?.let { "$it sq ft" } ?: "Not specified", L.builtUpSqft) }),
    Row2("Bathrooms", null, { L -> Cell(L.bathrooms?.toString() ?: "Not specified") }),
    Row2("Furnishing", null, { L -> Cell(title(L.furnishing) ?: "Not specified") }),
    Row2("Parking", null, { L -> Cell(title(L.parking) ?: "Not specified") }),
    Row2("Pets allowed", null, { L -> Cell(if (L.petsAllowed) "Yes" else "No") }),
    Row2("Floor", null, { L -> Cell(L.floor?.let { f -> "$f" + (L.totalFloors?.let { " of $it" } ?: "") } ?: "Not specified") }),
    Row2("Verified", null, { L -> Cell(if (L.verified) "Yes" else "No") }),
    Row2("Photos", null, { L -> Cell(if (L.photoCount > 0) "${L.photoCount} (Premium)" else "None yet") }),
)

@Composable
fun CompareScreen(
    items: List<Listing>,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onRemove: (String) -> Unit,
    onBrowse: () -> Unit,
) {
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Compare homes", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        // Fewer than two listings cannot be compared, so an empty state with a browse action
        // replaces the table.
        if (items.size < 2) {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.CompareArrows, null, Modifier.size(56.dp), tint = cyan.copy(alpha = 0.6f))
                Text("Pick at least two homes", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 12.dp))
                Text("Tap the compare icon on any home to add it, up to four.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
                Button(onClick = onBrowse) { Text("Browse homes") }
            }
            // Leaves the outer Column's content early so the table below is never composed in the
            // empty state.
            return@Column
        }
        // This state drives only the horizontal scroll; the header and every data row sit inside
        // one horizontally scrolled Column, so they move together and stay aligned.
        val scroll = rememberScrollState()
        // The page scrolls vertically; the fixed-width table scrolls horizontally.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.horizontalScroll(scroll), verticalAlignment = Alignment.Top) {
                Column {
                    // Title / locality row
                    Row(verticalAlignment = Alignment.Top) {
                        // Empty spacer as wide as the label column, so titles line up above their
                        // values.
                        Box(Modifier.width(LABEL))
                        for (l in items) {
                            Column(Modifier.width(COL).padding(horizontal = 6.dp, vertical = 8.dp)) {
                                Row(verticalAlignment = Alignment.Top) {
                                    // The weight lets the title take whatever width the close icon
                                    // leaves inside the column.
                                    Text(l.title,
                                        modifier = Modifier.weight(1f).clickable { onOpen(l.slug) },
                                        color = cyan, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                                    // Removal only reports the slug; items must change upstream
                                    // for this column to disappear.
                                    Icon(Icons.Filled.Close, "Remove ${l.title}",
                                        modifier = Modifier.size(22.dp)
                                            .clip(RoundedCornerShape(50))
                                            .clickable { onRemove(l.slug) }
                                            .padding(3.dp),
                                        tint = Color.White.copy(alpha = 0.6f))
                                }
                                // Blank city strings are dropped so no stray trailing comma
                                // appears, and a null locality is skipped by listOfNotNull.
                                Text(listOfNotNull(l.locality, l.city?.takeIf { it.isNotBlank() })
                                    .joinToString(", "),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp, maxLines = 2)
                            }
                        }
                    }
                    for (row in ROWS) {
                        // Each listing goes through the row's function once per composition,
                        // giving one cell per column in the order of items.
                        val values = items.map { row.get(it) }
                        val nums = values.mapNotNull { it.num }
                        // A winner is chosen only for rows with a direction, at least two numeric
                        // cells and not all numbers equal. E.g. rents 25000, 30000, 25000 form a
                        // set of two values, so the minimum 25000 wins; three equal rents give no
                        // winner.
                        val bestValue: Int? = if (row.best != null && nums.size > 1 && nums.toSet().size > 1) {
                            if (row.best) nums.max() else nums.min()
                        } else null
                        // Shading compares displayed text rather than numbers, so rows without
                        // numbers such as Parking are shaded too.
                        val differ = values.map { it.text }.toSet().size > 1
                        Row(
                            Modifier.background(if (differ) Color.White.copy(alpha = 0.04f) else Color.Transparent),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(row.label,
                                modifier = Modifier.width(LABEL).padding(horizontal = 10.dp, vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            for (v in values) {
                                // Ties are all marked, so in the 25000, 30000, 25000 example both
                                // the first and third columns show best.
                                val isBest = bestValue != null && v.num == bestValue
                                Column(Modifier.width(COL).padding(horizontal = 6.dp, vertical = 10.dp)) {
                                    Text(v.text,
                                        color = if (isBest) cyan else Color.White,
                                        fontWeight = if (isBest) FontWeight.ExtraBold else FontWeight.Normal,
                                        fontSize = 14.sp)
                                    if (isBest) Text("best", color = cyan.copy(alpha = 0.8f), fontSize = 10.sp)
                                }
                            }
                        }
                    }
                }
            }
            Text("Shaded rows differ between homes. “Best” marks the lowest cost or largest area and uses only listing data.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.padding(16.dp))
        }
    }
}

/** Tray showing the compare selection. */
@Composable
fun CompareTray(slugs: List<String>, onOpen: () -> Unit, onClear: () -> Unit) {
    // Clipping comes before background and border so both follow the rounded shape; the first
    // padding insets the pill from the screen edges, the last one insets its content.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xF2182041))
            .border(1.dp, glassBorder, RoundedCornerShape(22.dp))
            .padding(start = 14.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CompareArrows, null, Modifier.size(20.dp), tint = cyan)
        // With fewer than two selections the tray prompts for another instead of offering to
        // compare.
        Text(if (slugs.size >= 2) "${slugs.size} homes to compare" else "Pick one more to compare",
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            fontSize = 13.sp, maxLines = 1)
        TextButton(onClick = onClear) { Text("Clear") }
        // The compare button appears only from two selections on, matching the minimum
        // CompareScreen needs to draw a table.
        if (slugs.size >= 2) Button(onClick = onOpen,
            colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = night)) {
            Text("Compare ${slugs.size}")
        }
    }
}
