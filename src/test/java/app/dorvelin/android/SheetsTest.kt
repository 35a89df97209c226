/*
 * Covers the sheets opened over the main tabs. These are a saved home's detail reached from the
 * Shortlist, the compare table and its four-home cap, the signed-out photo gate, and the Loans
 * sheet for both a free and a Premium account. signIn fills the Account form and waits to land
 * back on Discover. mark scrolls the Browse grid to a card's compare toggle, and best finds a
 * "best" label under a table cell by its position.
 */
package app.dorvelin.android

import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.dorvelin.android.data.Session
import app.dorvelin.android.ui.rupees
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The detail, shortlist, compare and loans sheets, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SheetsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = Backend.stop()

    private val sunlit = "Sunlit 2 BHK off 100 Feet Road"

    /**
     * scrollTo comes first, since the target may lie below the visible part of a sheet.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun signIn(phone: String, otp: String) {
        compose.onNodeWithText("Account").performClick()
        compose.onNodeWithText("Mobile number").performTextInput(phone)
        compose.onNodeWithText("OTP").performTextInput(otp)
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        compose.waitFor("homes fit", substring = true)
    }

    /** Marks a Browse card for compare, scrolling the grid to it. */
    private fun mark(title: String) {
        // The vertically scrolling node with scroll-to support is the Browse grid.
        compose.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange))
            .performScrollToNode(hasContentDescription("Compare $title"))
        compose.onNodeWithContentDescription("Compare $title").performClick()
    }

    /** Whether a cell showing [text] carries the "best" mark right under it. */
    private fun best(text: String): Boolean {
        // Every "best" label on screen, each matched below against the cells showing the text.
        val bests = compose.onAllNodesWithText("best").fetchSemanticsNodes()
        // A label counts when it shares the cell's left edge and its top lies between 1 px and
        // twice the cell's height below the cell's top.
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().any { c ->
            bests.any { it.positionInRoot.x == c.positionInRoot.x && it.positionInRoot.y - c.positionInRoot.y in 1f..2f * c.size.height }
        }
    }

    @Test fun savedHomeShowsInShortlistAndOpens() {
        compose.start().use {
            compose.waitFor(sunlit).onFirst().performClick()
            compose.waitFor("Estimated move-in cost")
            // The Shortlist toggle in the detail saves the home before Back closes the sheet.
            compose.onNodeWithContentDescription("Shortlist").performClick()
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText("Shortlist").performClick()
            compose.waitFor("1 shortlisted")
            // The Shortlist row is found by its slug, and tapping it opens the same detail.
            compose.onNodeWithText("blr-indiranagar-2bhk-01").performClick()
            compose.waitFor("Estimated move-in cost")
            compose.onNodeWithText(sunlit).assertExists()
        }
    }

    @Test fun compareTrayTableAndFourHomeCap() {
        compose.start().use {
            compose.onNodeWithText("Browse").performClick()
            compose.waitFor(sunlit)
            mark(sunlit)
            compose.onNodeWithText("Pick one more to compare").assertExists()
            mark("Koramangala 5th Block studio")
            mark("3 BHK in a gated community near ITPL")
            compose.onNodeWithText("3 homes to compare").assertExists()
            compose.onNodeWithText("Compare 3").performClick()
            compose.waitFor("Compare homes")
            // Of the three rents shown, only ₹18,500 carries the mark.
            assertTrue(best("₹18,500"))
            assertTrue(!best("₹42,000") && !best("₹38,000"))
            compose.onNodeWithContentDescription("Back").performClick()

            mark("HSR Sector 2 independent floor")
            mark("1 BHK near Jayanagar 4th Block")
            // The fifth mark is refused with a toast, and the tray stays at four.
            assertEquals("You can compare up to 4 homes. Remove one first.", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("Compare 4").assertExists()
        }
    }

    @Test fun signedOutDetailGatesPhotosAndSignInReachesAccount() {
        compose.start().use {
            compose.waitFor(sunlit).onFirst().performClick()
            // Signed out, the photo gate shows, and its Sign in leaves the detail for the Account
            // form.
            compose.waitFor("4 photos for Premium members")
            compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
            compose.waitFor("Mobile number")
            compose.onNodeWithText("Estimated move-in cost").assertDoesNotExist()
        }
    }

    @Test fun loansSheetGatesFreePlanThenSignedOut() {
        compose.start().use { app ->
            signIn("9876543210", "123456")
            compose.onNodeWithText("Account").performClick()
            compose.waitFor("Learn more")
            click("Learn more")
            compose.waitFor("See Premium").onFirst().performClick()
            // See Premium starts an activity whose data is the Premium page address, and the sheet
            // itself stays open.
            app.onActivity { assertEquals("https://lettings.example/premium", shadowOf(it).nextStartedActivity.dataString) }
            compose.onNodeWithText("See Premium").assertExists() // the paywall stays

            // Ending the session while the sheet is open turns the paywall into a sign-in prompt.
            app.onActivity { Session.clear() } // the session ends while the sheet is open
            compose.waitFor("Sign in to build a loan", substring = true)
            // Two Sign in nodes exist, and only the enabled one belongs to the prompt.
            compose.onNode(hasText("Sign in") and hasClickAction() and isEnabled()).performClick() // the form's own button is off
            compose.waitFor("Mobile number")
            compose.onNodeWithText("Rent & move-in loans").assertDoesNotExist()
        }
    }

    @Test fun premiumPackageQuotesAndRequestReachesBackend() {
        // Here start is given the same phone as Premium, so the loan form opens instead of the
        // paywall.
        compose.start(premium = setOf("9876543210")).use {
            signIn("9876543210", "123456")
            compose.waitFor(sunlit).onFirst().performClick()
            compose.waitFor("Apply for a rently Loan")
            click("Apply for a rently Loan")
            compose.waitFor("Ask for loan options")
            compose.onNodeWithText("Move-in charges").performScrollTo().performTextInput("10000")
            // After 10,000 is added, the package total reads ₹210,000.
            compose.onNodeWithText(rupees(210_000)).assertExists()
            // With r = 14/1200, 210,000 × r(1+r)¹² / ((1+r)¹² − 1) ≈ 18,855.4, which rounds up to
            // 18,856.
            compose.onNodeWithText(rupees(18_856)).assertExists() // 12 instalments at 14 %
            // Another 900,000 pushes the total past 1,000,000, so packageError's message shows.
            compose.onNodeWithText("Furnishing").performScrollTo().performTextInput("900000")
            compose.onNodeWithText("The total must be between", substring = true).assertExists()
            compose.onNodeWithText("I agree that the DorveLin team", substring = true).performScrollTo().performClick()
            // Even with consent given, the request stays off while the total is out of range.
            compose.onNodeWithText("Send request").performScrollTo().assertIsNotEnabled()

            compose.onNodeWithText("Furnishing").performScrollTo().performTextClearance()
            // Clearing Furnishing brings the total back into range, so the request can be sent.
            compose.onNodeWithText("Send request").performScrollTo().assertIsEnabled().performClick()
            compose.waitFor("Loan request sent")
        }
    }
}
