/*
 * Builds a dark Material 3 color scheme from five named colors and applies it in a theme wrapper
 * that draws all content on a Night surface, plus a helper that formats nullable integers as rupee
 * amounts.
 */
package app.dorvelin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.text.NumberFormat
import java.util.Locale

val Night = Color(0xFF0A0E1A)
val Panel = Color(0xFF121829)
val Cyan = Color(0xFF22D3EE)
val Violet = Color(0xFFA78BFA)
val Amber = Color(0xFFFBBF24)

private val scheme = darkColorScheme(
    primary = Cyan,
    onPrimary = Night,
    secondary = Violet,
    tertiary = Amber,
    background = Night,
    onBackground = Color(0xFFE6EAF5),
    surface = Panel,
    onSurface = Color(0xFFE6EAF5),
    surfaceVariant = Color(0xFF1B2238),
    onSurfaceVariant = Color(0xFFA9B2CC),
    outline = Color(0xFF3A4566),
)

// Indian digit grouping (e.g. 1,00,000)
private val inr = NumberFormat.getInstance(Locale("en", "IN"))

/**
 * Wrapping content in a Surface gives unstyled text the light foreground color, matching
 * onBackground.
 */
@Composable
fun NightTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = scheme,
    content = { Surface(color = Night, contentColor = Color(0xFFE6EAF5), content = content) },
)

/**
 * Null becomes a dash; otherwise the rupee sign precedes the grouped number, so 150000 gives
 * "₹1,50,000".
 */
fun rupees(v: Int?) = if (v == null) "\u2014" else "\u20b9" + inr.format(v)
