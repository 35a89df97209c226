/*
 * Exercises the Browse tab on a phone-sized screen, where the list and the detail share one pane.
 * The first test pages the grid, narrows it by a typed city and by bedroom chips, and marks a card
 * for compare. It then opens and closes that card's detail and follows the photo gate to Account.
 * The second test takes the backend down during a search and checks that Try again recovers.
 * openBrowse runs first in both, because the app opens on Discover.
 */
package app.dorvelin.android

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Browse tab's list pane (filters, count, paging, failure) and its detail pane. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BrowseTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = Backend.stop()

    private val koregaon = "Koregaon Park 3 BHK with garden"

    private fun openBrowse() {
        compose.waitFor("homes fit", substring = true)
        compose.onNodeWithText("Browse").performClick()
        compose.waitFor("30 homes")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun filtersPagingDetailCompareAndSignIn() {
        compose.start().use {
            openBrowse()
            // Load more appends page 2 (the stand-in pages by 8): 16 distinct homes, none repeated.
            val grid = compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasSetTextAction()))
            // The grid is the scrollable node that holds the search field. The button sits below
            // the first eight cards, so it is scrolled into view before the tap.
            grid.performScrollToNode(hasText("Load more", substring = true))
            tap("Load more (8 of 30 shown)")
            // performScrollToNode throws until the second page has arrived and relabelled the
            // button, so a failed try only means waiting longer.
            compose.waitUntil(10_000) {
                runCatching { grid.performScrollToNode(hasText("Load more (16 of 30 shown)")) }.isSuccess
            }
            // Scrolling back to the top puts the search field on screen for typing.
            grid.performScrollToIndex(0)

            // A city is searched only once typing pauses: the old cards stay until then.
            compose.onNode(hasSetTextAction()).performTextInput("Pune")
            // The card is still there right after typing, because the search has not fired yet.
            compose.onNodeWithText("Sunlit 2 BHK off 100 Feet Road").assertExists()
            compose.waitFor("5 homes")
            compose.onNodeWithText("Sunlit 2 BHK off 100 Feet Road").assertDoesNotExist()
            // The chips combine. 1 BHK alone gives 2 homes, and adding 3 BHK gives 2 + 2 = 4.
            // Dropping 1 BHK leaves the two 3 BHK homes, as the summary line then shows.
            tap("1 BHK"); compose.waitFor("2 homes")
            tap("3 BHK"); compose.waitFor("4 homes")
            tap("1 BHK"); compose.waitFor("2 homes")
            compose.onNodeWithText("Pune · 3 BHK").assertExists()

            // Compare marks the card and brings up the tray.
            compose.onNodeWithContentDescription("Compare $koregaon").performClick()
            compose.waitFor("Pick one more to compare")
            compose.onNodeWithContentDescription("Remove $koregaon from comparison").assertExists()

            // Single pane: the picked card's detail replaces the list, with a Back arrow.
            tap(koregaon)
            compose.waitFor("Estimated move-in cost")
            // The detail carries the same compare mark, here as a toggle that removes it.
            compose.onNodeWithContentDescription("Remove from comparison").assertExists()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitFor("Pune · 3 BHK")

            // The photo gate's Sign in leads to the Account tab.
            tap(koregaon)
            // Signed out, the photos sit behind a Premium gate whose Sign in leads away from the
            // detail.
            compose.waitFor("5 photos for Premium members")
            tap("Sign in")
            compose.waitFor("Mobile number")
        }
    }

    @Test fun unreachableServerShowsTheMessageAndRetryRecovers() {
        compose.start().use {
            openBrowse()
            // With the process stopped, the next search fails with a connection error.
            Backend.stop()
            compose.onNode(hasSetTextAction()).performTextInput("Delhi")
            compose.waitFor("Couldn't load homes")
            // A fresh backend comes up on the same port, but the list recovers only once Try again
            // is pressed.
            Backend.restart()
            tap("Try again")
            compose.waitFor("5 homes")
            compose.onNodeWithText("Couldn't load homes").assertDoesNotExist()
        }
    }
}
