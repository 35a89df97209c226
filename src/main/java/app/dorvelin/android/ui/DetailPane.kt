/*
 * Renders the detail view for one rental listing in Compose, plus a placeholder for when no
 * listing is chosen. DetailPane draws an optional top row of back, compare and shortlist buttons,
 * then switches on a Load state: a spinner while loading, an error message on failure, and the
 * listing body once the loaded detail matches the requested slug. Body lays out the gallery,
 * title, location, rent, a wrapping row of feature chips, an estimated move-in cost card, an
 * optional loan button and the description. The caller owns all state: the saved and compared
 * flags come in as parameters, and every action goes back out through a callback.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dorvelin.android.Load
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Session

/**
 * Fills all available space with a centred hint in the muted surface-variant colour; it takes no
 * state and no callbacks.
 */
@Composable
fun EmptyDetail() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            "Pick a home to see details",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Here slug is the listing the pane should show, while state may still hold an older listing's
 * detail, which is why the Ok branch compares slugs. A null callback hides its control: no onBack
 * means no back arrow, no onToggleSave no heart, no onToggleCompare no compare icon, and no onLoan
 * no loan button.
 */
@Composable
fun DetailPane(
    slug: String,
    state: Load<ListingDetail>,
    onBack: (() -> Unit)?,
    saved: Boolean = false,
    onToggleSave: (() -> Unit)? = null,
    onSignIn: () -> Unit = {},
    onLoan: ((Listing) -> Unit)? = null,
    compared: Boolean = false,
    onToggleCompare: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The top row appears only when there is a back or save callback, so a compare callback on
        // its own does not bring it up.
        if (onBack != null || onToggleSave != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                } else {
                    // Keeps the row balanced under SpaceBetween when there is no back arrow, so
                    // the action icons stay at the right end; 48dp matches the default IconButton
                    // touch target.
                    Spacer(Modifier.size(48.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (onToggleCompare != null) {
                        IconButton(onClick = onToggleCompare) {
                            Icon(
                                Icons.Filled.CompareArrows,
                                contentDescription = if (compared) "Remove from comparison" else "Compare",
                                tint = if (compared) cyan else Color.White,
                            )
                        }
                    }
                    if (onToggleSave != null) {
                        // Springs between 1 and 1.15 with a low damping ratio, so a newly saved
                        // heart overshoots and bounces. This sits inside the if, so the animation
                        // state exists only while onToggleSave is non-null and restarts at its
                        // target if the callback comes back.
                        val scale by animateFloatAsState(if (saved) 1.15f else 1f, spring(dampingRatio = 0.3f), label = "heart")
                        IconButton(onClick = onToggleSave) {
                            // Scaling through graphicsLayer happens at draw time without changing
                            // the measured size, so the enlarged heart never shifts its
                            // neighbours.
                            Icon(
                                if (saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                contentDescription = if (saved) "Remove from shortlist" else "Shortlist",
                                modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
                                tint = if (saved) cyan else Color.White,
                            )
                        }
                    }
                }
            }
        }
        // Exactly one of three bodies fills the rest of the column below the optional top row.
        when (state) {
            Load.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }

            is Load.Failed -> Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Couldn't load this home", style = MaterialTheme.typography.titleMedium)
                Text(state.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            is Load.Ok -> {
                // A finished load for a different slug, for example after the user picks a new
                // home while the old detail is still held, shows a spinner instead of the wrong
                // listing.
                if (state.value.listing.slug == slug) {
                    Body(state.value, onSignIn, onLoan)
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
}

@Composable
private fun Body(d: ListingDetail, onSignIn: () -> Unit, onLoan: ((Listing) -> Unit)?) {
    val l = d.listing
    // The scroll modifier comes before padding, so the 16dp inset scrolls along with the content
    // instead of staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PhotoGallery(
            d,
            onSignIn = onSignIn,
            modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
        )
        Text(l.title, style = MaterialTheme.typography.headlineSmall)
        // listOfNotNull drops a null locality or city, and a blank city is dropped as well, but a
        // blank locality is kept; locality "A" with city null gives just "A", and when both are
        // missing the line is empty.
        Text(
            listOfNotNull(l.locality, l.city?.takeIf { it.isNotBlank() }).joinToString(", "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "${rupees(l.rent)} / month",
            color = amber,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.ExtraBold,
                shadow = Shadow(color = amber.copy(alpha = 0.6f), blurRadius = 24f),
            ),
        )

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            l.bhk?.let { Chip("$it BHK") }
            l.bathrooms?.let { Chip("$it bath") }
            l.builtUpSqft?.let { Chip("$it sq ft") }
            l.furnishing?.let {
                // Turns an enum-style value into readable text, so "SEMI_FURNISHED" becomes "semi
                // furnished" and then "Semi furnished".
                Chip(it.lowercase().replace('_', ' ').replaceFirstChar { c -> c.uppercase() })
            }
            // Floor 3 with totalFloors 10 reads "Floor 3 of 10"; with totalFloors null it reads
            // just "Floor 3".
            if (l.floor != null) Chip("Floor ${l.floor}${l.totalFloors?.let { " of $it" } ?: ""}")
            if (l.verified) Chip("Verified")
            if (l.petsAllowed) Chip("Pets OK")
            // Only the exact string "NONE" is suppressed; any other value is lowercased, so
            // "COVERED" shows as "Parking: covered".
            l.parking?.takeIf { it != "NONE" }?.let { Chip("Parking: ${it.lowercase()}") }
            if (d.hasLift) Chip("Lift")
            if (d.powerBackup) Chip("Power backup")
            if (d.hasAC) Chip("AC")
            if (d.hasInternet) Chip("Internet")
            d.amenities.forEach { Chip(it) }
        }

        // Cost summary
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF182041), Color(0xFF0F1530))))
                .border(1.dp, glassBorder, RoundedCornerShape(20.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Estimated move-in cost", style = MaterialTheme.typography.titleMedium)
            // The one-off amounts due at move-in, each of which may be null.
            val rows = listOf(
                "First month's rent" to l.rent,
                "Security deposit" to l.deposit,
                "Brokerage" to l.brokerage,
                "One-time charges" to l.oneTimeCharges,
            )
            // Null amounts get no line of their own.
            rows.forEach { (label, v) -> if (v != null) Line(label, rupees(v)) }
            // Nulls count as 0. Rent 20000, deposit 60000, brokerage null and one-time charges
            // 5000 give three lines and a total of 85000.
            val total = rows.sumOf { (_, v) -> v ?: 0 }
            Line("Total (estimate)", rupees(total), bold = true)
            // Maintenance is monthly, so it is kept out of the total and shown only when it is
            // above zero.
            l.maintenance?.takeIf { it > 0 }?.let {
                Line("Maintenance (monthly)", rupees(it))
            }
            // The negotiable note is appended to the same sentence, not shown as a separate line.
            Text(
                "Estimate from the landlord's listed figures; confirm exact amounts " +
                    "before paying.${if (d.negotiable) " Rent is marked negotiable." else ""}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The button appears only if a callback is supplied and the current session user exists
        // and has premium set to true; a null user or null flag hides it.
        if (onLoan != null && Session.user?.premium == true) {
            OutlinedButton(onClick = { onLoan(l) }, modifier = Modifier.fillMaxWidth()) {
                Text("Apply for a rently Loan")
            }
        }

        (d.description ?: d.summary)?.let { about ->
            HorizontalDivider()
            // The description is preferred over the summary; when both are null, the divider and
            // this whole section are left out.
            Text("About this home", style = MaterialTheme.typography.titleMedium)
            Text(about)
        }

        Spacer(Modifier.height(8.dp))
        Button(onClick = {}, modifier = Modifier.fillMaxWidth()) {
            Text("Enquire for a visit")
        }
    }
}

@Composable
private fun Chip(text: String) {
    // Shows only a text label; every chip in the feature row goes through this helper.
    AssistChip(onClick = {}, label = { Text(text) })
}

/**
 * One label/value row of the cost card, with the name at the left and the amount at the right;
 * bold switches both texts to titleSmall, which is used for the total.
 */
@Composable
private fun Line(name: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(name, style = if (bold) MaterialTheme.typography.titleSmall
        else MaterialTheme.typography.bodyMedium)
        Text(value, style = if (bold) MaterialTheme.typography.titleSmall
        else MaterialTheme.typography.bodyMedium)
    }
}
