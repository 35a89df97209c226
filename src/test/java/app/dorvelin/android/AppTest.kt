/*
 * Drives the app through its bottom tabs in one Robolectric run on a 411×891 dp screen. After the
 * Discover count appears, it visits every tab, saves a home from Discover and reads the NavBar
 * badge. It then opens that home from the Shortlist and presses system back twice. The backend
 * process is stopped after each test, so the next one can start its own on the same port.
 */
package app.dorvelin.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root screen's tabs, the Shortlist count and the order of back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * An empty rule launches nothing by itself, so compose.start brings up the app inside each
     * test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stopBackend() = Backend.stop()

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())
    /**
     * A Back arrow is on screen only while a detail sheet is up, so its presence stands for an
     * open sheet.
     */
    private fun sheetOpen() = compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()

    @Test fun tabsShortlistCountAndBack() {
        compose.start().use { app ->
            compose.waitFor("30 of 30 homes fit", substring = true)
            // Each of the five tabs brings up its own screen.
            listOf("Browse" to "30 homes", "Map" to "Homes lit across India", "Shortlist" to "Nothing shortlisted yet",
                "Account" to "Mobile number", "Discover" to "homes fit").forEach { (label, text) ->
                tab(label).performClick()
                // Discover's heading carries a count such as "30 of 30 homes fit", so only that
                // tab is matched by substring.
                compose.waitFor(text, substring = label == "Discover")
            }

            // The NavBar counts a save on the Shortlist tab.
            compose.onNodeWithContentDescription("Save").performScrollTo().performClick()
            // The badge merges into the tab's semantics, so a single node carries both "Shortlist"
            // and "1".
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Shortlist") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }

            // Back closes the detail sheet over the Shortlist first, then returns to Discover.
            tab("Shortlist").performClick()
            // The row may show either the title or the bare slug, so either text counts as the
            // home.
            val home = hasText("Sunlit 2 BHK", substring = true) or hasText("blr-indiranagar-2bhk-01")
            compose.waitUntil(10_000) { compose.onAllNodes(home and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(home and hasClickAction()).performClick()
            compose.waitUntil(10_000) { sheetOpen() }
            // Back is sent through the activity's dispatcher, as the system key would be, not
            // through the sheet's own arrow.
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(10_000) { !sheetOpen() }
            compose.waitFor("1 shortlisted")
            app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor("homes fit", substring = true)
        }
    }
}
