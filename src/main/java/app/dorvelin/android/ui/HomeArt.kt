/*
 * Paints a night-city scene for a Listing on a Compose Canvas: a sky gradient chosen by city, a
 * sun glow, twinkling stars, two parallax skyline layers, a tower sized by floor count and a
 * highlighted window on the listing's floor. Every random choice comes from generators seeded with
 * the slug's hash, so a listing draws the same layout on every frame. Only the animation value t
 * and the parallax offset change between redraws.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import app.dorvelin.android.data.Listing
import kotlin.math.sin
import kotlin.random.Random

/**
 * Matches on the first four lowercased characters of the city, so "Pune" and "PUNE" both select
 * the "pune" colors. Any name that does not match, including one shorter than four characters,
 * gets the else palette.
 */
private fun palette(city: String): List<Color> {
    return when (city.lowercase().take(4)) {
        "hyde" -> listOf(Color(0xFF0A0B2E), Color(0xFF4B2A9A), Color(0xFFB57BFF))
        "beng" -> listOf(Color(0xFF031B2B), Color(0xFF0F5A63), Color(0xFF5FE0C0))
        "chen" -> listOf(Color(0xFF1A0E26), Color(0xFF7A2C4F), Color(0xFFFF8A4C))
        "pune" -> listOf(Color(0xFF0A1A2E), Color(0xFF2A4F8A), Color(0xFF7FC6FF))
        "mumb" -> listOf(Color(0xFF140A2E), Color(0xFF5B1A6B), Color(0xFFE0527A))
        "delh" -> listOf(Color(0xFF0B1030), Color(0xFF3A2A6B), Color(0xFFE8A04C))
        "kolk" -> listOf(Color(0xFF0E1020), Color(0xFF3B3B6B), Color(0xFFF4C26B))
        else -> listOf(Color(0xFF0B1030), Color(0xFF1E1B4B), Color(0xFF7C3AED))
    }
}

@Composable
fun HomeArt(
    l: Listing,
    modifier: Modifier = Modifier.fillMaxSize(),
    animate: Boolean = true,
    parallax: () -> Float = { 0f },
) {
    // t sweeps linearly from 0 to 2π every 7000 ms and then repeats. With animate false, t stays
    // 0, which freezes the star twinkle, the beacon and the highlight pulse.
    val t = if (animate) {
        val tr = rememberInfiniteTransition(label = "art")
        val v by tr.animateFloat(
            0f, (2 * Math.PI).toFloat(),
            infiniteRepeatable(tween(7000, easing = LinearEasing)), label = "t",
        )
        v
    } else 0f
    val pal = palette(l.city)
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Clamping bounds the largest shift: the tower moves at most 34 × 1.5 = 51 px.
        val p = parallax().coerceIn(-1.5f, 1.5f)
        drawRect(Brush.verticalGradient(listOf(pal[0], pal[1], pal[2])))
        // Sun position, star sizes and star positions all draw from this one generator in a fixed
        // order. Inserting a nextFloat call earlier would move everything drawn after it.
        val rnd = Random(l.slug.hashCode())
        // sun glow
        val sun = Offset(w * (0.25f + rnd.nextFloat() * 0.5f) - 8f * p, h * 0.55f)
        drawCircle(
            Brush.radialGradient(listOf(pal[2].copy(alpha = .7f), Color.Transparent),
                center = sun, radius = w * .45f), w * .45f, sun,
        )
        // stars
        repeat(30) { i ->
            val tw = (0.45f * (0.5f + 0.5f * sin(t * (1 + i % 3) + i)) + 0.25f)
            drawCircle(
                Color.White.copy(alpha = tw), 0.8f + rnd.nextFloat() * 1.4f,
                Offset(rnd.nextFloat() * w, rnd.nextFloat() * h * 0.45f),
            )
        }
        // parallax city + lit windows
        for (layer in 0 until 2) {
            // With p = 1, layer 0 shifts 10 px and layer 1 shifts 32 px, so the front layer moves
            // more.
            val dx = 10f * p + layer * 22f * p
            translate(dx, 0f) {
                var x = -w * 0.1f
                // Each layer has its own seed, so the skyline shapes do not depend on how many
                // values the stars consumed.
                val rr = Random(l.slug.hashCode() + layer * 99)
                // Buildings are laid out from -0.1w to 1.1w, so the skyline extends past both
                // edges of the canvas.
                while (x < w * 1.1f) {
                    val bw = w * (0.07f + rr.nextFloat() * 0.08f)
                    val bh = h * ((if (layer == 0) 0.22f else 0.18f) + rr.nextFloat() * (if (layer == 0) 0.3f else 0.26f))
                    val col = if (layer == 0) Color(0xFF111735).copy(alpha = 0.9f) else Color(0xFF0B1029)
                    drawRect(col, Offset(x, h - bh), Size(bw, bh))
                    // There is one window row per 6% of canvas height, so a building shorter than
                    // 0.06h gets no windows.
                    val rows = (bh / (h * 0.06f)).toInt()
                    repeat(rows) { r ->
                        repeat(3) { c ->
                            if (rr.nextFloat() < 0.42f) {
                                val wa = if (layer == 0) .4f else .8f
                                drawRect(
                                    amber.copy(alpha = wa),
                                    Offset(x + bw * (0.18f + c * 0.26f), h - bh + h * 0.03f + r * h * 0.06f),
                                    Size(bw * 0.13f, h * 0.028f),
                                )
                            }
                        }
                    }
                    x += bw + w * 0.012f
                }
            }
        }
        // tower building
        val floors = (l.totalFloors ?: 12).coerceIn(4, 22)
        val tw = w * 0.34f
        val th = h * (0.55f + 0.33f * (floors / 22f))
        val tx = (w - tw) / 2f + 34f * p
        val ty = h - th
        drawRoundRect(
            Brush.verticalGradient(listOf(Color(0xFF1C2754), Color(0xFF0C1230))),
            Offset(tx, ty), Size(tw, th), CornerRadius(6f),
        )
        drawRoundRect(
            Brush.linearGradient(listOf(Color.White.copy(.18f), Color.Transparent),
                start = Offset(tx, ty), end = Offset(tx + tw, ty + th * .6f)),
            Offset(tx, ty), Size(tw, th), CornerRadius(6f),
        )
        drawRoundRect(cyan.copy(alpha = .5f), Offset(tx, ty), Size(tw, th), CornerRadius(6f), style = Stroke(2f))
        // The mast sits at 48% of the tower width above the roof. The beacon on top pulses at
        // twice the rate of t.
        drawRect(cyan.copy(alpha = .7f), Offset(tx + tw * .48f, ty - h * 0.07f), Size(3f, h * 0.07f))
        drawCircle(rose.copy(alpha = 0.5f + 0.5f * sin(2 * t)), 5f,
            Offset(tx + tw * .48f + 1.5f, ty - h * 0.07f))
        val cols = 4
        val cw = tw / (cols + 1f)
        val rowH = th * 0.92f / floors
        // A null floor uses the middle floor. Rows are counted from the top, so floor 1 of a
        // 12-floor tower is row 11, the bottom row.
        val myFloor = (l.floor ?: (floors / 2)).coerceIn(1, floors)
        val myRow = floors - myFloor
        val win = Random(l.slug.hashCode() + 7)
        for (r in 0 until floors) for (c in 0 until cols) {
            val wx = tx + cw * .5f + c * cw + cw * .12f
            val wy = ty + th * .04f + r * rowH + rowH * .2f
            val sz = Size(cw * .76f, rowH * .58f)
            // This cell is skipped before it consumes a random value, which shifts the lit pattern
            // of every later window. The slot is left empty for the highlight drawn below.
            if (r == myRow && c == 1) continue
            if (win.nextFloat() < .58f) {
                drawRect(amber.copy(alpha = .5f + win.nextFloat() * .45f), Offset(wx, wy), sz)
            } else drawRect(Color.White.copy(alpha = .05f), Offset(wx, wy), sz)
        }
        // highlighted room window
        val hx = tx + cw * .5f + 1 * cw + cw * .12f
        val hy = ty + th * .04f + myRow * rowH + rowH * .2f
        val pulse = 0.5f + 0.5f * sin(t * 2)
        drawCircle(
            Brush.radialGradient(listOf(cyan.copy(alpha = 0.2f + 0.55f * pulse), Color.Transparent),
                center = Offset(hx + cw * 0.38f, hy + rowH * 0.29f), radius = cw * 2.2f),
            cw * 2.2f, Offset(hx + cw * 0.38f, hy + rowH * 0.29f),
        )
        drawRect(Color.White, Offset(hx, hy), Size(cw * 0.76f, rowH * 0.58f))
        drawRect(cyan, Offset(hx - 3f, hy - 3f), Size(cw * 0.76f + 6f, rowH * 0.58f + 6f), style = Stroke(2.5f))
        // ground haze
        drawRect(Brush.verticalGradient(listOf(Color.Transparent, night.copy(alpha = .55f)), h * .75f, h))
    }
}
