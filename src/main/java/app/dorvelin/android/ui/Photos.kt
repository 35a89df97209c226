/*
 * Loads listing photos in Compose and draws them. RemoteImage fetches bytes for a path through
 * Api.image, decodes them to a bitmap, and keeps it in a shared 24-entry LRU cache keyed by path.
 * It shows a spinner while loading, the cropped bitmap on success, or a caller-supplied fallback
 * on any failure. ListingImage and PhotoGallery both build on RemoteImage and use HomeArt when
 * there is no URL or a load fails. PhotoGallery checks Session.user to choose between paging
 * through the detail's photo ids and showing the teaser under a lock banner.
 */
package app.dorvelin.android.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Session

/* ── Photos ──────────────────────────────────────────────────────────────
   Original photos show for signed-in Premium members, with a counter. For
   everyone else there is the listing's own HUD art, and a Premium pitch. */

private val cache = LruCache<String, ImageBitmap>(24)

/** A protected image, fetched with this device's session. */
@Composable
fun RemoteImage(
    path: String,
    modifier: Modifier = Modifier,
    fallback: @Composable () -> Unit = {},
) {
    // The token is read during composition and used only as a remember and effect key; the request
    // itself goes through Api.image.
    val token = Session.token
    // Key the fetch on the session, so signing in re-fetches access-gated
    // photos instead of showing a cached "denied" from before.
    var state by remember(path, token) {
        // A cache hit starts the state as Ok, so the effect below returns at once and the bitmap
        // shows without a spinner. The cache is keyed by path alone, so a hit is reused whatever
        // the token.
        val hit = cache.get(path)
        // The state is typed as Img so that it can later be set to Denied or Failed, not only Ok
        // or Loading.
        mutableStateOf<Img>(if (hit != null) Img.Ok(hit) else Img.Loading)
    }
    // The effect restarts whenever path or token changes, and the remember above produces fresh
    // state for the same keys.
    LaunchedEffect(path, token) {
        // The image is already on screen from the cache, so no request is made.
        if (state is Img.Ok) return@LaunchedEffect
        state = Img.Loading
        try {
            val bytes = Api.image(path)
            // decodeByteArray returns null when the bytes are not a decodable image; that becomes
            // Failed below rather than an exception.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            if (bmp != null) {
                // Only successfully decoded bitmaps are cached, so a failed or denied path is
                // requested again the next time its keys change.
                cache.put(path, bmp)
                state = Img.Ok(bmp)
            } else state = Img.Failed
        } catch (e: Api.HttpError) {
            // 403 and 404 map to Denied and every other HTTP code maps to Failed. Both end in the
            // fallback branch below, so for now the split only shows up in the state.
            state = if (e.code == 404 || e.code == 403) Img.Denied else Img.Failed
        } catch (_: Exception) {
            // Any other exception from the request or the decode leaves the state Failed instead
            // of propagating out of the effect.
            state = Img.Failed
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        // Ok draws the bitmap and Loading draws a spinner. Denied and Failed both reach else and
        // render the caller's fallback, which by default draws nothing.
        when (val s = state) {
            is Img.Ok -> Image(
                bitmap = s.bmp,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            Img.Loading -> CircularProgressIndicator(Modifier.size(28.dp), color = cyan, strokeWidth = 3.dp)
            else -> fallback()
        }
    }
}

/**
 * Turns a photo id from ListingDetail.photos into the API path passed to RemoteImage. For example,
 * id abc becomes /api/media/abc.
 */
private fun mediaPath(id: String) = "/api/media/$id"

/** The teaser photo, or the HUD art when there is none. */
@Composable
fun ListingImage(l: Listing, animate: Boolean = true, parallax: () -> Float = { 0f }) {
    // With no teaser path, no request is made and HomeArt is drawn directly with the same animate
    // and parallax values.
    if (l.teaserUrl != null) {
        RemoteImage(
            path = l.teaserUrl,
            modifier = Modifier.fillMaxSize(),
            // A dead teaser link falls back to the HUD art.
            fallback = { HomeArt(l, animate = animate, parallax = parallax) },
        )
    } else HomeArt(l, animate = animate, parallax = parallax)
}

/** The detail gallery. */
@Composable
fun PhotoGallery(d: ListingDetail, onSignIn: () -> Unit, modifier: Modifier = Modifier) {
    val l = d.listing
    val viewer = Session.user
    val originals = d.photos
    // The comparison with true makes a signed-out viewer, where premium is null, count as not
    // Premium.
    val isPremium = viewer?.premium == true
    // Originals are shown only when the detail has photo ids and the viewer is signed in and
    // Premium. Otherwise the teaser branch below is used.
    val showing = originals.isNotEmpty() && viewer != null && isPremium

    Box(
        modifier
            .clip(RoundedCornerShape(24.dp))
            .hudCorners(cyan.copy(alpha = 0.9f)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (showing) {
            // The page count is read from d.photos through a lambda, so the pager follows the
            // current list size.
            val pager = rememberPagerState(pageCount = { d.photos.size })
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                RemoteImage(
                    path = mediaPath(d.photos[page]),
                    modifier = Modifier.fillMaxSize(),
                    // A photo that cannot load shows the listing's art.
                    fallback = { HomeArt(l) },
                )
            }
            // The counter and dots appear only with two or more photos. With 3 photos on the first
            // page, the counter reads 1 / 3.
            if (originals.size > 1) {
                // 1/N counter, bottom-right.
                Text(
                    "${pager.currentPage + 1} / ${originals.size}",
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xAA0A0E1A))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                // Dot rail, centred near the bottom.
                Row(Modifier.align(Alignment.BottomCenter).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top) {
                    // At most 12 dots are drawn. With 20 photos, pages 13 to 20 have no dot, so
                    // none is drawn large and opaque.
                    repeat(originals.size.coerceAtMost(12)) { i ->
                        Box(
                            Modifier.size(if (i == pager.currentPage) 8.dp else 5.dp)
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = if (i == pager.currentPage) 1f else 0.5f)),
                        )
                    }
                }
            }
        } else {
            // Without access: the teaser, or HUD art when there is none.
            if (l.teaserUrl != null) {
                // A teaser that fails or is denied falls back to HomeArt, without the animate or
                // parallax arguments that ListingImage passes.
                RemoteImage(l.teaserUrl, Modifier.fillMaxSize(), fallback = { HomeArt(l) })
            } else HomeArt(l)
            // The banner appears if either the detail's photo list or the listing's photoCount
            // shows there are photos.
            if (originals.isNotEmpty() || l.photoCount > 0) {
                // The actual photo ids are preferred over photoCount. With no ids and a photoCount
                // of 5, the text reads 5 photos.
                val count = if (originals.isNotEmpty()) originals.size else l.photoCount
                Column(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color(0xEE0A0E1A))),
                        )
                        .padding(horizontal = 16.dp)
                        .padding(top = 40.dp, bottom = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Filled.Lock, null, Modifier.size(16.dp), tint = amber)
                        // The singular is used only when the count is exactly 1, as in 1 photo.
                        Text("$count ${if (count == 1) "photo" else "photos"} for Premium members",
                            fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // A signed-out viewer gets a button that calls onSignIn. Signing in changes
                    // the token, so the RemoteImage keys above fetch again.
                    if (viewer == null) {
                        Button(
                            onClick = onSignIn,
                            colors = ButtonDefaults.buttonColors(containerColor = cyan, contentColor = night),
                        ) {
                            Text("Sign in", fontWeight = FontWeight.Black, fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace, letterSpacing = 0.08.em)
                        }
                    } else {
                        // Signed in: no sign-in button, only the plan line.
                        Text("You're signed in on the Free plan. Premium is bought on homestay.example.",
                            color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp,
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
