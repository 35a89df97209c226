/*
 * Walks the Discover deck against the backend's listings. It covers the budget slider, swipes, the
 * Save, Pass and Undo buttons, the detail sheet, paging of the deck, retry after a failed load,
 * and the empty deck's two ways out. The helpers wait up to ten seconds for text to appear or
 * vanish, or for the Shortlist badge to show a count. Each step therefore waits on what the screen
 * shows rather than on fixed timing.
 */
package app.dorvelin.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Discover swipe deck, under the start with the stand-in's listings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiscoverTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stopBackend() = Backend.stop()

    private fun see(text: String) = compose.waitFor(text, substring = true).onFirst()
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun badge(n: Int) = compose.waitUntil(10_000) {
        // The badge merges into the Shortlist tab, so one node carries both the label and the
        // number.
        compose.onAllNodes(hasText("Shortlist") and hasText("$n")).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The buttons can sit below the card, so scrollTo comes before the click.
     */
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performScrollTo().performClick()
    /**
     * The budget slider is the only node with a SetProgress action, and the rent cap in rupees is
     * passed straight to it as the value.
     */
    private fun budget(rent: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(rent) }

    @Test fun budgetSwipesButtonsDetailPagingAndRetry() {
        compose.start().use {
            see("30 of 30 homes fit"); see("Sunlit 2 BHK off 100 Feet Road")

            // With the stand-in down the new budget's load fails with its message; retry recovers.
            Backend.stop()
            // Moving the slider starts a new load, which fails while the backend is down.
            budget(30_000f)
            see("Couldn't load homes"); see("Connection refused")
            Backend.restart()
            compose.onNodeWithText("Try again").performClick()
            // A ₹30,000 cap leaves 11 homes (8 on page 1); the dearer ones leave the deck.
            see("11 of 30 homes fit"); gone("Sunlit 2 BHK off 100 Feet Road")

            // Swiping right saves (badge 1), and swiping left passes and leaves the badge at 1.
            // Undo then restores only the last decision, the pass.
            see(KORAMANGALA).performTouchInput { swipeRight() }
            gone(KORAMANGALA); badge(1)
            see(JAYANAGAR).performTouchInput { swipeLeft() }
            gone(JAYANAGAR); badge(1)
            tap("Undo"); see(JAYANAGAR)

            // The buttons mirror the swipes: Save lifts the badge to 2, and Pass leaves it there.
            tap("Save"); gone(JAYANAGAR); badge(2)
            tap("Pass"); gone(THANE); badge(2)
            tap("Undo"); see(THANE)

            // Tapping the top card opens its detail, and Back closes it without deciding the card.
            see(THANE).performClick()
            see("About this home")
            compose.onNodeWithContentDescription("Back").performClick(); gone("About this home")

            // Deciding the rest of page 1 brings page 2's homes to the top.
            listOf(THANE, "Lajpat Nagar IV 1 BHK", "2 BHK in Rohini Sector 9", "1 BHK near Hinjewadi Phase 1",
                "2 BHK in Kothrud", "Studio near the airport").forEach { see(it); tap("Pass"); gone(it) }
            // Page 1 held eight homes: the two saved ones plus Thane and five more passed here.
            // The next card can therefore only come from page 2.
            see("1 BHK near Hitech City")
        }
    }

    @Test fun emptyDeckOpensShortlistAndBringsPassedHomesBack() {
        compose.start().use {
            see("30 of 30 homes fit")
            // At ₹15,000 only two homes fit, so one save and one pass empty the deck.
            budget(15_000f); see("2 of 30 homes fit")
            see(THANE); tap("Save"); gone(THANE)
            see(VELACHERY); tap("Pass"); gone(VELACHERY)
            see("You've seen every home here")
            compose.onNodeWithText("Open Shortlist").performScrollTo().performClick()
            see("1 shortlisted"); gone("You've seen every home here")
            compose.onNode(hasText("Discover") and hasClickAction()).performClick()
            // Only the passed home comes back; the saved one stays out of the deck.
            compose.onNodeWithText("See passed homes again").performScrollTo().performClick()
            // Thane stays absent because the button brings back passed homes only, never saved
            // ones.
            see(VELACHERY); gone("You've seen every home here"); gone(THANE)
        }
    }

    /**
     * Card titles that the steps wait on and act upon.
     */
    private companion object {
        const val KORAMANGALA = "Koramangala 5th Block studio"
        const val JAYANAGAR = "1 BHK near Jayanagar 4th Block"
        const val THANE = "Room in a shared flat, Thane West"
        const val VELACHERY = "Velachery 1 BHK near Phoenix"
    }
}
