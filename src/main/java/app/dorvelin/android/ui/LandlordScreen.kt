/*
 * Lists the signed-in landlord's properties with their review status. The load runs in an effect
 * keyed on a retry counter, so entering the screen and each "Try again" fetch again. Each result
 * becomes a Load state that picks a spinner, an error with retry, or the list. A tap on a property
 * hands its slug to onOpen.
 */
package app.dorvelin.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.Load
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.LandlordProperty

/** Landlord tools: the signed-in landlord's properties and where each stands in review. */
@Composable
fun LandlordScreen(onClose: () -> Unit, onOpen: (String) -> Unit) {
    // Starts as Loading, so the spinner shows before the effect's first run.
    var state by remember { mutableStateOf<Load<List<LandlordProperty>>>(Load.Loading) }
    // Bumped only by "Try again". Each new value relaunches the effect below.
    var attempt by remember { mutableIntStateOf(0) }
    // The effect runs on entry and again whenever attempt changes, cancelling any fetch still in
    // flight.
    LaunchedEffect(attempt) {
        // Reset first, so a retry after a failure shows the spinner again instead of the old
        // error.
        state = Load.Loading
        // Any exception becomes Failed. Its message is used when present; otherwise a fixed
        // fallback is shown.
        state = try { Load.Ok(Api.landlordProperties()) } catch (e: Exception) { Load.Failed(e.message ?: "Couldn't load your properties") }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close") }
            Text("My properties", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        when (val s = state) {
            Load.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = cyan) }
            is Load.Failed -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(s.message, color = rose)
                TextButton(onClick = { attempt++ }) { Text("Try again") }
            }
            is Load.Ok -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // An empty list still renders through the LazyColumn, with this single line as its
                // only item.
                if (s.value.isEmpty()) item { Text("No properties yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Slugs are the item keys, so they must be unique within the list.
                items(s.value, key = { it.slug }) { p ->
                    Column(
                        Modifier.fillMaxWidth().border(1.dp, glassBorder, RoundedCornerShape(18.dp))
                            .background(panel, RoundedCornerShape(18.dp)).clickable { onOpen(p.slug) }.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.title, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            // The status is shown lower-case with underscores turned into spaces,
                            // so "UNDER_REVIEW" becomes "under review". It is rose whenever a
                            // rejection reason exists and cyan otherwise.
                            Text(p.status.lowercase().replace('_', ' '), color = if (p.rejection != null) rose else cyan, fontWeight = FontWeight.Bold)
                        }
                        // Null parts are dropped before joining, and a missing rent leaves out the
                        // monthly figure entirely.
                        Text(
                            listOfNotNull(p.bhk?.let { "$it BHK" }, p.locality, p.city, p.rent?.let { rupees(it) + " / month" }).joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The noun is singular only for exactly one photo, so zero shows "0
                        // photos".
                        Text("${p.completeness}% complete · ${p.photos} ${if (p.photos == 1) "photo" else "photos"}", fontSize = 13.sp)
                        // Shown only when a rejection reason exists, under the status line.
                        p.rejection?.let { Text("Rejected: $it", color = rose, fontSize = 13.sp) }
                    }
                }
            }
        }
    }
}
