/*
 * Draws the hero at the top of the screen: a logo wordmark, an animated night city whose share of
 * lit windows follows how many homes match, and a translucent budget slider laid over it.
 * HeroHeader turns the matching and base counts into a 0..1 light level, passes it to SkylineHero,
 * and stacks the headline and BudgetControl on top in a Box. BudgetControl keeps the slider
 * position locally while dragging and calls onBudget only when the drag ends. SkylineHero redraws
 * from fixed random seeds, so the scene keeps its layout and only brightness changes over time.
 */
package app.dorvelin.android.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.R
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/** Brand colours. */
val Orange = Color(0xFFFF7A3D)
/**
 * Orange colours the middle word of the wordmark; Amber, Cyan and Night used below are not
 * declared here.
 */
val Rose = Color(0xFFFB7185)

/**
 * The DorveLin wordmark: logo mark + brand wordmark (project·rent·.in).
 */
@Composable
fun Wordmark(modifier: Modifier = Modifier) {
    // The 8dp spacing separates the logo image from the text, and both are centred on the same
    // vertical axis.
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.logo_mark), "DorveLin", Modifier.size(40.dp))
        // One Text with three styled spans keeps the words on one baseline with no gaps; the last
        // span is smaller at 14sp against the 24sp base.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(color = Color.White)) { append("project") }
                withStyle(SpanStyle(color = Orange)) { append("rent") }
                withStyle(SpanStyle(color = Cyan, fontSize = 14.sp)) { append(".in") }
            },
            fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
        )
    }
}

/**
 * These bounds are the slider's value range; positions within 500 of BUDGET_MAX are treated as no
 * budget limit.
 */
const val BUDGET_MIN = 5_000f
const val BUDGET_MAX = 100_000f

/**
 * Animated night skyline: sky gradient, moon, twinkling stars and two layers
 * of buildings whose windows light up in proportion to [lit] (0..1).
 * [skylineFrac] is the share of the height taken by the city.
 */
@Composable
fun SkylineHero(lit: Float, modifier: Modifier = Modifier, skylineFrac: Float = 1f) {
    val loop = rememberInfiniteTransition(label = "sky")
    // t runs linearly from 0 to 2π every 9 s and restarts. Every sine below multiplies t by a
    // whole number, so each wave ends exactly where it began and the loop shows no jump.
    val t by loop.animateFloat(
        0f,
        (2 * PI).toFloat(),
        infiniteRepeatable(tween(9000, easing = LinearEasing)),
        label = "t",
    )
    // Clamping keeps the window threshold in range even if matching exceeds base. The 1.1 s tween
    // fades windows on or off gradually when the count changes.
    val litA by animateFloatAsState(lit.coerceIn(0f, 1f), tween(1100), label = "lit")

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // sh scales every building and window measurement, but buildings still stand on the canvas
        // bottom h, so a smaller skylineFrac gives a shorter city under a taller sky.
        val sh = h * skylineFrac

        // Sky
        drawRect(
            Brush.verticalGradient(
                listOf(Color(0xFF070B22), Color(0xFF1B1856), Color(0xFF5B2C6F), Color(0xFFB4506B)),
            ),
        )

        // Moon with a soft glow
        val moon = Offset(w * 0.8f, h * 0.2f * (if (skylineFrac < 1f) 0.8f else 1f))
        // The glow reaches 0.3·w, six times the 0.05·w disc drawn next, and fades to transparent
        // at its edge.
        drawCircle(
            Brush.radialGradient(listOf(Color(0x55FFE9C4), Color.Transparent), center = moon, radius = w * 0.3f),
            radius = w * 0.3f,
            center = moon,
        )
        drawCircle(Color(0xFFFFF1D6), radius = 0.05f * w, center = moon)

        // Stars (fixed seed so they stay in place, only the brightness twinkles)
        val sr = Random(3)
        // Each star takes its draws from sr in a fixed order: x, y, speed, then radius. Adding or
        // reordering a draw moves every later star.
        for (i in 0 until 50) {
            val x = sr.nextFloat() * w
            // The sky reaches down to the tallest building's top (0.88 of sh), so the default
            // skylineFrac of 1 still leaves a band of sky.
            val y = sr.nextFloat() * (h - sh * 0.88f) * 1.05f
            val speed = sr.nextInt(3) + 1
            // The sine maps to 0..1, then to 0.3..0.7. The "+ i" offsets the stars so they do not
            // pulse together.
            val alpha = (sin(t * speed + i) * 0.5f + 0.5f) * 0.4f + 0.3f
            val color = Color.White.copy(alpha = alpha)
            val radius = sr.nextFloat() * 1.6f + 1f
            drawCircle(color, radius, Offset(x, y))
        }

        // Buildings: far layer first, then the near layer
        for (layer in 0 until 2) {
            // The seeds are 11 and 16. Re-seeding on every draw rebuilds the same buildings and
            // the same window thresholds each frame.
            val rnd = Random(layer * 5 + 11)
            val far = layer == 0
            // Starting at −10 lets the first building bleed past the left edge. The loop stops
            // once x reaches w, so the last building may run past the right edge.
            var x = -10f
            while (x < w) {
                // The width factor ranges from 0.7 to 1.5. For w = 1000, far buildings are 63–135
                // px wide.
                val bw = (if (far) 0.09f else 0.11f) * w * (rnd.nextFloat() * 0.8f + 0.7f)
                // Far buildings take 0.45–0.85 of sh and near ones 0.38–0.88. Drawing near after
                // far puts the shorter but taller-varying front row on top.
                val bh = sh * ((if (far) 0.45f else 0.38f) + rnd.nextFloat() * (if (far) 0.4f else 0.5f))
                val top = h - bh
                drawRect(Color(if (far) 0xFF151B3F else 0xFF0C1230), Offset(x, top), Size(bw, bh))
                drawRect(Color.White.copy(alpha = if (far) 0.04f else 0.07f), Offset(x, top), Size(bw, 2f))

                // For example, bw = 100 and w = 1000 gives 100 / 30 = 3 columns, with at least 2
                // on narrow buildings.
                val cols = (bw / (w * 0.03f)).toInt().coerceAtLeast(2)
                val cell = sh * 0.075f
                val rows = (bh / cell).toInt().coerceAtLeast(2)
                // With cols = 3 and bw = 100, windows are about 17.5 px wide at a 25.3 px stride
                // starting 12 px in.
                val ww = bw / (cols * 1.9f)
                val wh = sh * 0.032f
                for (r in 0 until rows) {
                    for (c in 0 until cols) {
                        // All three random values are drawn for every window whether it is lit or
                        // not. This keeps the rnd sequence, and so later building sizes,
                        // independent of litA.
                        val th = rnd.nextFloat()
                        val phase = rnd.nextFloat() * 6f
                        val warm = rnd.nextFloat() < 0.82f
                        // Each window keeps its threshold th, so raising litA only adds lit
                        // windows and never swaps them. At litA = 1 about 92 % are lit; at 0 none
                        // are.
                        val on = th < litA * 0.92f
                        val px = x + 0.12f * bw + c * (0.76f * bw / cols)
                        val py = top + sh * 0.03f + r * cell
                        if (on) {
                            // tw flickers between 0.6 and 1.0. Far windows peak at alpha 0.55 and
                            // near ones at 0.95.
                            val tw = sin(t * 2 + phase) * 0.2f + 0.8f
                            val col = (if (warm) Amber else Cyan).copy(alpha = (if (far) 0.55f else 0.95f) * tw)
                            // The halo is 2 px larger on each side at a quarter of the alpha and
                            // is painted first, so the window sits on top of it.
                            drawRect(
                                col.copy(alpha = col.alpha * 0.25f),
                                Offset(px - 2f, py - 2f),
                                Size(ww + 4f, wh + 4f),
                            )
                            drawRect(col, Offset(px, py), Size(ww, wh))
                        } else {
                            drawRect(Color.White.copy(alpha = 0.04f), Offset(px, py), Size(ww, wh))
                        }
                    }
                }
                // A 0.008·w gap separates neighbouring buildings.
                x += bw + 0.008f * w
            }
        }

        // Fade the bottom of the city into the page background
        drawRect(
            Brush.verticalGradient(
                listOf(Color.Transparent, Night),
                startY = h - 0.3f * sh,
                endY = h,
            ),
        )
    }
}

/**
 * The hero's full illustration: skyline + stars + city, OVERLAYED with the
 * budget slider on a frosted glass card.
 */
@Composable
fun HeroHeader(budget: Int?, matching: Int?, base: Int?, onBudget: (Int?) -> Unit) {
    // For example, 30 of 120 homes gives 0.25. When either count is null or base is 0, the city is
    // fully lit.
    val lit = if (matching != null && base != null && base > 0) matching.toFloat() / base else 1f
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // SkylineHero uses the default skylineFrac of 1 here, so the city scales to the full
        // 330dp.
        SkylineHero(lit, Modifier.fillMaxWidth().height(330.dp))
        // Box draws children in order, so this column and the budget card paint over the skyline.
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Wordmark()
            }
            Text(
                "Find the homes that\nactually fit.",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp,
                style = TextStyle(
                    shadow = Shadow(Color(0xCC050816), blurRadius = 24f),
                ),
            )
        }
        // Floating budget control pinned to the bottom of the hero.
        BudgetControl(budget, matching, base, onBudget, Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp))
    }
}

/**
 * The frosted-glass budget controller FLOATING on the illustration: a live
 * match readout + a continuous slider ("Up to ₹… / month" or "Any budget").
 * Releasing the slider reports the chosen budget (null = any budget).
 */
@Composable
fun BudgetControl(
    budget: Int?,
    matching: Int?,
    base: Int?,
    onBudget: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying remember on budget resets the thumb whenever a new budget arrives. A null budget
    // starts the thumb at BUDGET_MAX.
    var pos by remember(budget) { mutableFloatStateOf((budget?.toFloat() ?: BUDGET_MAX)) }

    Column(
        modifier.clip(RoundedCornerShape(18.dp))
            .background(Color(0x990A0E1A))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label uses the same 500 threshold and nearest-thousand rounding as the release
        // handler. For example, pos 23 456 shows 23 000.
        val budgetLabel = if (budget == null && pos >= BUDGET_MAX - 500f) "Any budget"
        else "Up to ${rupees((pos / 1000).roundToInt() * 1000)} / month"
        Text(budgetLabel, color = Amber, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Either count being null shows the loading text instead of a ratio.
        Text(
            if (matching == null || base == null) "Loading homes…"
            else "$matching of $base homes fit · windows light up",
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 12.sp,
        )
        // Material3 Slider = a smooth, continuous draggable track (mapped 5k→100k)
        Slider(
            value = pos,
            onValueChange = { pos = it },
            valueRange = BUDGET_MIN..BUDGET_MAX,
            onValueChangeFinished = { onBudget(if (pos >= BUDGET_MAX - 500f) null else (pos / 1000).roundToInt() * 1000) },
            colors = SliderDefaults.colors(
                thumbColor = Amber,
                activeTrackColor = Amber,
                inactiveTrackColor = Color.White.copy(alpha = 0.25f),
            ),
        )
    }
}
