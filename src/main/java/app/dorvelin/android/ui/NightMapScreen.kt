/*
 * Draws an interactive map of India in which each home from the map feed is a glowing dot coloured
 * by rent tier. The outline and air routes come from a bundled JSON asset that is parsed once and
 * projected with mx/my. The feed is fetched through Api.mapFeed and turned into city blooms and
 * per-tier point arrays. A frame clock drives every pulse and plane, and vx/vy map projected
 * coordinates through a fit factor and the pan/zoom state onto the screen. The tap handler uses
 * the same mapping to pick the nearest home, which fills a card whose Open button passes the slug
 * to onOpen.
 */
package app.dorvelin.android.ui

import android.content.Context
import android.graphics.Paint
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.MapFeed
import app.dorvelin.android.data.MapHome
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.json.JSONObject

/** Rent buckets: label, inclusive upper bound and light colour. */
private val TIERS = listOf(
    Triple("Under ₹20k", 20_000, Color(0xffffecc4)),
    Triple("₹20–40k", 40_000, Color(0xff6adaff)),
    Triple("₹40–70k", 70_000, Color(0xffffa840)),
    Triple("₹70k+", Int.MAX_VALUE, Color(0xffff62a4)),
)

/**
 * Holds projected coordinates: x comes from longitude through mx and y from latitude through my,
 * both set by loadAssets.
 */
data class Airport(val x: Float, val y: Float, val code: String)
/**
 * The weight decides which routes carry planes (weight 2 or more) and sets how opaque each route
 * line is drawn.
 */
data class Route(val a: Airport, val b: Airport, val weight: Int)

/** Mercator projection shared by the outline, routes, cities and home lights. */
private fun mx(lng: Double) = (Math.PI * lng / 180).toFloat()

/**
 * Gives y in the same radian units as mx, growing northward, so vy has to flip it for the screen;
 * for example my(0.0) = ln(tan(π/4)) = 0.
 */
private fun my(lat: Double) = ln(tan(Math.PI * lat / 360 + Math.PI / 4)).toFloat()

/**
 * Expects "outline" as rings of alternating lng/lat, "airports" as id → [lat, lng, code], and
 * "routes" as [fromId, toId, weight]. A missing key or a bad value throws, and the caller's
 * runCatching then turns the whole result into null.
 */
private fun loadAssets(ctx: Context): MapAssets {
    val j = JSONObject(ctx.assets.open("india_map.json").bufferedReader().use { it.readText() })
    val jo = j.getJSONArray("outline")
    val outline = List(jo.length()) { i ->
        val ring = jo.getJSONArray(i)
        // Even indices are longitudes and odd indices are latitudes, so each ring stays
        // interleaved as x,y in projected units.
        FloatArray(ring.length()) { k ->
            if (k % 2 == 0) mx(ring.getDouble(k)) else my(ring.getDouble(k))
        }
    }
    val ap = j.getJSONObject("airports")
    val apts = HashMap<String, Airport>()
    val ks = ap.keys()
    while (ks.hasNext()) {
        val k = ks.next()
        val a = ap.getJSONArray(k)
        // The airport array stores latitude first, so index 1 feeds mx and index 0 feeds my.
        apts[k] = Airport(mx(a.getDouble(1)), my(a.getDouble(0)), a.getString(2))
    }
    val routes = ArrayList<Route>()
    val rr = j.getJSONArray("routes")
    for (i in 0 until rr.length()) {
        val r = rr.getJSONArray(i)
        val a = apts[r.getString(0)]
        val b = apts[r.getString(1)]
        // A route naming an airport id that is not in the table is dropped without error.
        if (a != null && b != null) routes.add(Route(a, b, r.getInt(2)))
    }
    return MapAssets(outline, routes)
}

/**
 * Picks the first tier whose upper bound is at or above the rent: 20000 → 0, 20001 → 1, 75000 → 3.
 * A null rent is counted in tier 1.
 */
private fun tierOf(rent: Int?): Int {
    if (rent == null) return 1
    val i = TIERS.indexOfFirst { rent <= it.second }
    return if (i < 0) TIERS.lastIndex else i
}

/** Deterministic linear congruential generator yielding floats in [0, 1). */
private fun seededRandom(seed: Int): () -> Float {
    // Each call advances the captured state, so two generators built from the same seed give the
    // same sequence.
    var s = seed
    return {
        // Int multiplication wraps modulo 2^32. The next line takes the top 24 bits and divides by
        // 2^24, so results stay below 1.
        s = s * 1_664_525 + 1_013_904_223
        ((s ushr 8) and 0xffffff) / 16_777_216f
    }
}

/** Map of India with every listed home drawn as a light; pinch and drag to move,
 *  tap a light to select a home and open it. */
@Composable
fun NightMapScreen(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on nothing, so the asset is parsed once for the life of this composition. A null
    // result hides the outline and all air traffic.
    val assets = remember { runCatching { loadAssets(ctx) }.getOrNull() }
    var feed by remember { mutableStateOf<MapFeed?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    // Keyed on attempt, so incrementing it cancels any running fetch and starts again. The error
    // is cleared first so the spinner returns, and a feed that already loaded is kept until a new
    // one arrives.
    LaunchedEffect(attempt) {
        error = null
        runCatching { Api.mapFeed() }
            .onSuccess { feed = it }
            .onFailure { error = it.message ?: "Could not load the map" }
    }

    // Animation clock in milliseconds since the first frame.
    var clock by remember { mutableLongStateOf(0L) }
    // Runs for the whole composition and suspends once per frame. Each write to clock invalidates
    // the Canvas, which reads it, so the scene redraws every frame.
    LaunchedEffect(Unit) {
        val start = withFrameNanosCompat()
        while (true) {
            // Nanoseconds divided by 1,000,000 gives whole milliseconds.
            clock = (withFrameNanosCompat() - start) / 1_000_000
        }
    }

    // The gesture keeps scale within 1 to 14. Offset is a screen-pixel shift applied after
    // scaling.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    var selected by remember { mutableStateOf<MapHome?>(null) }
    // This list is empty until the feed loads, so the tap search and point buckets do nothing
    // before then.
    val homes = feed?.homes ?: emptyList()
    // Fixed seed 7 gives the same 140 stars every time. Their values are fractions of the canvas
    // plus a size, phase and speed used by the star loop.
    val stars = remember {
        val rnd = seededRandom(7)
        List(140) { Star(rnd(), rnd(), 0.6f + rnd() * 1.4f, rnd() * 6.28f, 0.6f + rnd() * 1.8f) }
    }
    // Seed 11 places 16 planes on routes of weight 2 or more. The index is clamped to lastIndex in
    // case float rounding pushes rnd() * size up to size.
    val planes = remember(assets) {
        val rnd = seededRandom(11)
        assets?.routes?.let { routes ->
            val heavy = routes.filter { it.weight >= 2 }
            List(16) {
                Plane(heavy[(rnd() * heavy.size).toInt().coerceAtMost(heavy.lastIndex)], rnd(), 0.012f + rnd() * 0.018f, rnd() > 0.5f)
            }
        } ?: emptyList()
    }
    // One bloom per named city, at the mean position of its homes, largest first.
    val cities = remember(feed) {
        // Homes are grouped by city, blank names are dropped, and the bloom is placed at the mean
        // projected position. The count prefers the server's cityTotals and falls back to the
        // number of homes in the feed. Sorting by count lets the label code take the biggest
        // cities first.
        feed?.let { f ->
            homes.groupBy { it.city }
                .filterKeys { it.isNotBlank() }
                .map { (name, hs) ->
                    City(name, hs.map { mx(it.lng) }.average().toFloat(), hs.map { my(it.lat) }.average().toFloat(), f.cityTotals[name] ?: hs.size)
                }
                .sortedByDescending { it.count }
        } ?: emptyList()
    }
    // Homes split per rent tier as interleaved x/y arrays.
    val points = remember(feed) {
        // Each home appends x then y to its tier's list, so every array holds pairs that the
        // drawing loop reads as pts[i*2] and pts[i*2+1].
        val buckets = List(TIERS.size) { ArrayList<Float>() }
        for (h in homes) {
            val b = buckets[tierOf(h.rent)]
            b.add(mx(h.lng)); b.add(my(h.lat))
        }
        buckets.map { it.toFloatArray() }
    }
    // This box (longitude 68–97.5, latitude 6.5–37.2, projected) is what the map is fitted to at
    // scale 1.
    val x0 = mx(68.0); val x1 = mx(97.5)
    val y0 = my(6.5); val y1 = my(37.2)

    // Centres the box, multiplies by the fit factor k and moves to the canvas centre. It then
    // applies zoom s around the screen origin and adds pan o, and vy subtracts because screen y
    // grows downward.
    fun vx(w: Float, k: Float, cx: Float, s: Float, o: Offset, x: Float) = (w / 2 + (x - cx) * k) * s + o.x
    fun vy(h: Float, k: Float, cy: Float, s: Float, o: Offset, y: Float) = (h / 2 - (y - cy) * k) * s + o.y

            // Children drawn later in the Box sit above the Canvas, so the header, spinner, error
            // and card overlay the map.
            Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xff04060f), Color(0xff0a1030), Color(0xff060a1e)),
                )
            ),
    ) {
        // The Canvas carries two separate gesture detectors: one for pinch/pan and one for taps.
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    @Suppress("DEPRECATION")
                    detectTransformGestures { centroid, pan, zoom, _ ->
                        val next = (scale * zoom).coerceIn(1f, 14f)
                        // Keeps the point under the centroid fixed. At scale 1, offset 0, centroid
                        // x 100 and zoom 2, the new offset is 100 − 100·2 = −100, and the base
                        // point 100 lands at 100·2 − 100 = 100.
                        offset = centroid - (centroid - offset) * (next / scale) + pan
                        scale = next
                    }
                }
                .pointerInput(homes) {
                    // Keyed on homes so the detector restarts with the current list; otherwise it
                    // would keep searching the list it started with.
                    detectTapGestures { tap ->
                        val w = size.width.toFloat(); val h = size.height.toFloat()
                        // Must match the fit factor computed in the draw block, or taps would miss
                        // the lights drawn on screen.
                        val k = min(w / (x1 - x0), h / (y1 - y0)) * 0.92f
                        val cx = (x0 + x1) / 2; val cy = (y0 + y1) / 2
                        var best: MapHome? = null
                        // The 28 dp radius is squared so distances can be compared without a sqrt.
                        // The nearest home inside it wins, and a tap with none inside sets
                        // selected to null, which closes the card.
                        var bd = 28.dp.toPx().let { it * it }
                        for (hm in homes) {
                            val px = vx(w, k, cx, scale, offset, mx(hm.lng))
                            val py = vy(h, k, cy, scale, offset, my(hm.lat))
                            val dd = (px - tap.x) * (px - tap.x) + (py - tap.y) * (py - tap.y)
                            if (dd < bd) { bd = dd; best = hm }
                        }
                        selected = best
                    }
                },
        ) {
            // Layers are drawn back to front: stars, outline, routes and planes, blooms, home
            // lights, labels, then the selection ring.
            val w = size.width
            val h = size.height
            val k0 = min(w / (x1 - x0), h / (y1 - y0)) * 0.92f
            val cx = (x0 + x1) / 2
            val cy = (y0 + y1) / 2
            // Time in seconds, which every sin() and plane speed below uses as its unit.
            val t = clock / 1000f
            val dp = 1.dp.toPx()

            // Depth starfield: deterministic sparse stars, not project data.
            for (star in stars) {
                // Star alpha swings between 0.25 and 0.80 at each star's own speed and phase.
                val pulse = 0.25f + 0.55f * (0.5f + 0.5f * sin(t * star.speed + star.phase))
                drawCircle(
                    Color(0xffcfd8ff).copy(alpha = pulse),
                    (star.r * dp),
                    Offset(star.x * w, star.y * h),
                )
            }

            // India outline: dark fill, wide soft glow, then a thin edge line.
            assets?.outline?.let { rings ->
                val land = Path()
                // Every ring becomes its own closed subpath of a single Path, so all rings are
                // filled and stroked together.
                for (ring in rings) {
                    val n = ring.size / 2
                    for (i in 0 until n) {
                        val sx = vx(w, k0, cx, scale, offset, ring[i * 2])
                        val sy = vy(h, k0, cy, scale, offset, ring[i * 2 + 1])
                        if (i == 0) land.moveTo(sx, sy) else land.lineTo(sx, sy)
                    }
                    land.close()
                }
                // The outline is drawn three times: the translucent fill first, then a 10 dp faint
                // glow stroke, then a 1.2 dp edge on top.
                drawPath(land, Color(0xff0f1838).copy(alpha = 0.85f))
                drawPath(land, Color(0xff5b6cff).copy(alpha = 0.16f), style = Stroke(10 * dp, join = StrokeJoin.Round))
                drawPath(
                    land,
                    Color(0xff8e9be0).copy(alpha = 0.85f),
                    style = Stroke(1.2f * dp, join = StrokeJoin.Round),
                )
            }

            // Air traffic — flown paths and glowing planes, fading out as the map zooms in.
            val air = (1f - (scale - 3f) / 2f).coerceIn(0f, 1f)
            // Air is 1 up to scale 3 and falls linearly to 0 at scale 5 (scale 4 → 0.5). Below
            // 0.01 routes and planes are skipped entirely.
            if (air > 0.01f && assets != null) {
                for (r in assets.routes) {
                    val ax = vx(w, k0, cx, scale, offset, r.a.x); val ay = vy(h, k0, cy, scale, offset, r.a.y)
                    val bx = vx(w, k0, cx, scale, offset, r.b.x); val by = vy(h, k0, cy, scale, offset, r.b.y)
                    // The control point is computed from screen positions, so the bow grows with
                    // zoom. Planes reuse the same call, so they follow the drawn curves.
                    val (cpx, cpy) = control(ax, ay, bx, by)
                    val p = Path().apply { moveTo(ax, ay); quadraticTo(cpx, cpy, bx, by) }
                    // Alpha rises with weight; weight 2 at full air gives 0.05 + 0.06 = 0.11.
                    drawPath(
                        p,
                        Color(0xff7fb2ff).copy(alpha = (0.05f + r.weight * 0.03f) * air),
                        style = Stroke(0.8f * dp),
                    )
                }
                for (plane in planes) {
                    // Progress along the curve wraps once every 1/speed seconds, so a speed of
                    // 0.02 takes 50 s per trip. Reverse planes run from b to a.
                    var u = (t * plane.speed + plane.phase) % 1f
                    if (plane.reverse) u = 1f - u
                    val ax = vx(w, k0, cx, scale, offset, plane.route.a.x); val ay = vy(h, k0, cy, scale, offset, plane.route.a.y)
                    val bx = vx(w, k0, cx, scale, offset, plane.route.b.x); val by = vy(h, k0, cy, scale, offset, plane.route.b.y)
                    val (cpx, cpy) = control(ax, ay, bx, by)
                    // Fading trail of seven dots, head first
                    for (i in 0 until 7) {
                        // Trail dots sit behind the head in the direction of travel and are
                        // clamped to the endpoints, so near an end they pile up. Across the seven
                        // dots alpha drops from 0.55 to 0.07 and radius from 2.2 to 1.12 dp.
                        val tu = (u - (if (plane.reverse) -1 else 1) * i * 0.012f).coerceIn(0f, 1f)
                        val px = bez(ax, cpx, bx, tu); val py = bez(ay, cpy, by, tu)
                        val a = (0.55f - i * 0.08f).coerceAtLeast(0f) * air
                        drawCircle(Color.White.copy(alpha = a), (2.2f - i * 0.18f).coerceAtLeast(0.6f) * dp, Offset(px, py))
                    }
                }
            }

            // City bloom — the soft light cloud under each city.
            for (city in cities) {
                val sx = vx(w, k0, cx, scale, offset, city.x); val sy = vy(h, k0, cy, scale, offset, city.y)
                // The phase depends on city.x so cities do not pulse in unison; the pulse ranges
                // from 0.7 to 1.0.
                val pulse = 0.85f + 0.15f * sin(t * 0.9f + city.x * 40f)
                // The base radius is 14 + 5.2·√count dp, capped at 70: 100 homes gives 66 dp and
                // 400 gives 70. Zoom scales it by 1.0 at scale 1, up to 1.45 from scale 2.5.
                // BlendMode.Plus below makes overlapping blooms add up.
                val radius = min(14 + sqrt(city.count.toFloat()) * 5.2f, 70f) * 1.dp.toPx() * (0.7f + 0.3f * scale.coerceAtMost(2.5f)) * pulse
                drawCircle(
                    Brush.radialGradient(
                        listOf(Color(0xffffc66b).copy(alpha = 0.32f), Color(0xffff9248).copy(alpha = 0.10f), Color.Transparent),
                        Offset(sx, sy), radius,
                    ),
                    radius, Offset(sx, sy), blendMode = BlendMode.Plus,
                )
            }

            // The home lights — one batch per rent tier, drawn natively with
            // Android's point renderer.
            val nc = drawContext.canvas.nativeCanvas
            // A round cap makes drawPoints draw each point as a dot whose diameter is the stroke
            // width.
            val paint = Paint().apply { strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
            // The dot diameter grows with zoom up to scale 6: 2.7 dp at scale 1 and 5.2 dp at
            // scale 6 or more.
            val base = (2.2f + min(scale, 6f) * 0.5f) * 1.dp.toPx()
            points.forEachIndexed { tier, pts ->
                val n = pts.size / 2
                if (n == 0) return@forEachIndexed
                // Alternate points of a tier form two halves that pulse out of phase.
                for (half in 0 until 2) {
                    // Interleaved point FloatArray → screen coordinates.
                    val coords = FloatArray((n - half + 1) / 2 * 2)
                    // Half 0 takes even point indices and half 1 odd ones. With n = 5, the coords
                    // array holds 3 points for half 0 and 2 for half 1.
                    var j = 0
                    for (i in half until n step 2) {
                        coords[j++] = vx(w, k0, cx, scale, offset, pts[i * 2])
                        coords[j++] = vy(h, k0, cy, scale, offset, pts[i * 2 + 1])
                    }
                    // The halves are offset by 3.1 rad, roughly half a cycle, and each tier by 1
                    // rad, so the pulse, between 0.1 and 1.0, never peaks everywhere at once.
                    val pulse = 0.55f + 0.45f * sin(t * 1.7f + half * 3.1f + tier)
                    val col = TIERS[tier].third
                    // The first pass is a wide halo at three times the width with alpha 6–60. The
                    // core pass that follows uses alpha 140 + 115·pulse, capped at 255, and
                    // Compose colour floats are scaled to 0–255 for the Android Paint.
                    paint.strokeWidth = base * 3f
                    paint.color = android.graphics.Color.argb((60 * pulse).toInt(), (col.red * 255).toInt(), (col.green * 255).toInt(), (col.blue * 255).toInt())
                    nc.drawPoints(coords, paint)
                    paint.strokeWidth = base
                    paint.color = android.graphics.Color.argb((140 + 115 * pulse).toInt().coerceAtMost(255), (col.red * 255).toInt(), (col.green * 255).toInt(), (col.blue * 255).toInt())
                    nc.drawPoints(coords, paint)
                }
            }

            // City names once zoomed in; more of them at deeper zoom.
            if (scale >= 1.8f) {
                // Labels appear from scale 1.8, showing the 12 largest cities and up to 40 from
                // scale 3, drawn 12 dp above each bloom centre.
                val labelPaint = Paint().apply {
                    color = android.graphics.Color.argb(210, 220, 228, 255)
                    textSize = 11.sp.toPx()
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
                for (city in cities.take(if (scale >= 3f) 40 else 12)) {
                    nc.drawText(
                        city.name,
                        vx(w, k0, cx, scale, offset, city.x),
                        vy(h, k0, cy, scale, offset, city.y) - 12 * dp,
                        labelPaint,
                    )
                }
            }

            // The selected home gets a ring whose radius swings between 7 and 11 dp at 4 rad/s,
            // around a solid 3 dp dot.
            selected?.let { sel ->
                val sx = vx(w, k0, cx, scale, offset, mx(sel.lng))
                val sy = vy(h, k0, cy, scale, offset, my(sel.lat))
                val pulse = 9 * dp + 2 * dp * sin(t * 4f)
                drawCircle(Color.White, pulse, Offset(sx, sy), style = Stroke(1.6f * dp))
                drawCircle(Color.White, 3 * dp, Offset(sx, sy))
            }
        }

        Column(Modifier.align(Alignment.TopStart).padding(16.dp)) {
            Wordmark()
            Text(
                "Homes lit across India",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(top = 6.dp),
            )
            // The total prefers the sum of cityTotals, formatted with grouping separators, and
            // falls back to the feed's home count. The line keeps saying it is loading whenever
            // feed is null, even after an error.
            Text(
                if (feed == null) "Loading the night sky…" else "${"%,d".format(feed?.cityTotals?.values?.sum() ?: homes.size)} homes in ${feed?.cityTotals?.size ?: cities.size} cities · pinch and drag, tap a light",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        // The spinner shows only while neither a feed nor an error is present.
        if (feed == null && error == null) {
            CircularProgressIndicator(
                Modifier
                    .align(Alignment.Center)
                    .size(32.dp),
                color = cyan,
                strokeWidth = 2.dp,
            )
        }
        error?.let { message ->
            Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Couldn't load the map", fontWeight = FontWeight.Bold)
                Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // Incrementing attempt relaunches the keyed fetch effect above.
                TextButton({ attempt++ }) { Text("Try again") }
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The card exists only while a tap has selected a home; tapping empty map removes it.
            selected?.let { home ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xf2121829))
                        .border(1.dp, glassBorder, RoundedCornerShape(18.dp))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(home.title, fontWeight = FontWeight.Bold, maxLines = 2)
                        // A blank city is dropped from the place line, and the approximate-spot
                        // note is added unless the precision is "building".
                        Text(
                            listOfNotNull(home.locality, home.city.ifBlank { null }).joinToString(", ") +
                                if (home.precision == "building") "" else " · approximate spot",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                        Text(
                            rupees(home.rent) + " / month" + (home.bhk?.let { " · $it BHK" } ?: ""),
                            color = amber,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // Passes only the selected home's slug to the caller.
                    Button({ onOpen(home.slug) }, colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = night)) {
                        Text("Open", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Legend
            Row(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xb30a0e1a))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The legend reads the same TIERS list the lights use, so its colours and labels
                // always match the dots.
                TIERS.forEach { (label, _, color) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(color))
                        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 11.sp, modifier = Modifier.padding(start = 5.dp))
                    }
                }
            }
        }
    }
}

/** Quadratic Bezier control point bowed off the straight line — routes and
 *  planes share it. */
private fun control(ax: Float, ay: Float, bx: Float, by: Float): Pair<Float, Float> {
    // Returns the chord midpoint pushed along a normal by 18% of the chord length. For a = (0,0)
    // and b = (100,0), the normal (0,100) is flipped to (0,−100), giving (50,−18).
    val mxp = (ax + bx) / 2; val myp = (ay + by) / 2
    val dx = bx - ax; val dy = by - ay
    val len = sqrt(dx * dx + dy * dy)
    val bow = len * 0.18f
    var nx = -dy; var ny = dx
    // Forcing ny ≤ 0 always bows the curve toward the top of the screen, so a→b and b→a give the
    // same arc.
    if (ny > 0) { nx = -nx; ny = -ny }
    // The floor stops a division by zero when a equals b: the length and bow are then 0 and the
    // midpoint is returned.
    val nl = max(sqrt(nx * nx + ny * ny), 0.001f)
    return (mxp + nx / nl * bow) to (myp + ny / nl * bow)
}

/**
 * Quadratic Bezier in Bernstein form: u = 0 gives a, u = 1 gives b, and u = 0.5 gives (a + 2q +
 * b)/4.
 */
private fun bez(a: Float, q: Float, b: Float, u: Float): Float =
    (1 - u) * (1 - u) * a + 2 * (1 - u) * u * q + u * u * b

/**
 * Suspends until the next frame and returns that frame's time in nanoseconds.
 */
private suspend fun withFrameNanosCompat(): Long = withInfiniteAnimationFrameNanos { it }
