package app.dorvelin.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.tan
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Map tab — outline from assets/india_map.json, the feed's lights, tap, Open, retry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = Backend.stop()

    // NightMapScreen's Mercator projection and its fit of lng 68..97.5, lat 6.5..37.2 at 92 %.
    private fun mx(lng: Double) = PI * lng / 180
    private fun my(lat: Double) = ln(tan(PI * lat / 360 + PI / 4))

    @Test fun failedFeedRetriesThenOutlineLightsCardAndDetail() {
        compose.start().use { app ->
            compose.waitFor("homes fit", substring = true)
            Backend.stop()
            compose.onNodeWithText("Map").performClick()
            compose.waitFor("Couldn't load the map")
            Backend.restart()
            compose.onNodeWithText("Try again").performClick()
            compose.waitFor("30 homes in 6 cities", substring = true)
            compose.waitForIdle()

            // The map's box runs from 16 dp above its wordmark to 14 dp above the NavBar's tabs.
            val d = compose.density.density
            val top = compose.onNodeWithContentDescription("DorveLin").fetchSemanticsNode().boundsInRoot.top - 16 * d
            val bottom = compose.onNodeWithText("Map").fetchSemanticsNode().boundsInRoot.top - 14 * d
            val w = compose.onRoot().fetchSemanticsNode().boundsInRoot.width
            val h = bottom - top
            val k = min(w / (mx(97.5) - mx(68.0)), h / (my(37.2) - my(6.5))) * 0.92
            fun at(lat: Double, lng: Double) = Offset(
                (w / 2 + (mx(lng) - (mx(68.0) + mx(97.5)) / 2) * k).toFloat(),
                (top + h / 2 - (my(lat) - (my(6.5) + my(37.2)) / 2) * k).toFloat(),
            )

            // The screenshot shows the outline's edge at its southern tip (77.5, 8.1) and the pink
            // (₹70k+) light of the Saket home, which nothing else on the map draws in that colour.
            val png = ImageIO.read(app.screenshot("map"))
            fun near(o: Offset, test: (Int, Int, Int) -> Boolean) = (-3..3).any { dy ->
                (-3..3).any { dx -> png.getRGB(o.x.toInt() + dx, o.y.toInt() + dy).let { test(it shr 16 and 255, it shr 8 and 255, it and 255) } }
            }
            assertTrue("outline", near(at(8.1, 77.5)) { r, _, _ -> r > 80 })
            assertTrue("light", near(at(28.5245, 77.2066)) { r, g, b -> r > 180 && g < 140 && b > 100 })

            // Rohini (Delhi) lies farthest from its neighbours; a tap there shows its card.
            compose.onRoot().performTouchInput { click(at(28.7495, 77.0565)) }
            compose.waitFor("2 BHK in Rohini Sector 9")
            compose.onNodeWithText("Open").performClick()
            compose.waitFor("Estimated move-in cost")
        }
    }
}
