/*
 * Drives the app through its UI on a phone-sized screen, launched by start(), for a renter, a
 * landlord and account deletion. signIn fills and submits the Account form, and profile waits for
 * the return to Discover before reopening Account. Each test runs inside use on the scenario, and
 * the Backend is stopped after every test.
 */
package app.dorvelin.android

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Account tab's sign-in and profile, and the landlord tools, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    /**
     * An empty rule, because start() launches MainActivity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Stops the Backend after every test, whether the test passed or failed.
     */
    @After fun stop() = Backend.stop()

    /**
     * Replacing the text, not typing into it, clears whatever a previous attempt left in the
     * fields.
     */
    private fun signIn(phone: String, otp: String, landlord: Boolean = false) {
        compose.onNodeWithText("Account").performClick()
        if (landlord) compose.onNodeWithText("Landlord").performClick()
        compose.onNodeWithText("Mobile number").performTextReplacement(phone)
        compose.onNodeWithText("OTP").performTextReplacement(otp)
        // Matching on a click action picks the button rather than any other text reading "Sign
        // in".
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    private fun profile(name: String) {
        // The screen after sign-in shows "homes fit" text, so waiting for it also confirms the
        // sign-in succeeded.
        compose.waitFor("homes fit", substring = true) // sign-in returns to Discover
        compose.onNodeWithText("Account").performClick()
        compose.waitFor(name)
    }

    /**
     * A wrong code must show its error before the right code signs in.
     */
    @Test fun renterSignsInSeesFreePlanAndSignsOut() {
        compose.start().use {
            signIn("9876543210", "111111")
            compose.waitFor("That code is not right. Check it and try again.")
            signIn("9876543210", "123456")
            profile("Asha Rao")
            compose.onNodeWithText("Free plan").assertExists()
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            compose.waitFor("Mobile number")
        }
    }

    @Test fun landlordRoleIsCheckedAndPropertiesOpen() {
        compose.start().use { app ->
            signIn("9876543210", "123456", landlord = true)
            // A renter's number with the Landlord toggle set must be refused without signing in.
            compose.waitFor("This number is not registered as a landlord", substring = true)
            compose.onNodeWithText("Browse").performClick()
            compose.onNodeWithText("Account").performClick()
            compose.waitFor("Mobile number") // still signed out

            signIn("9123456780", "654321", landlord = true)
            compose.waitFor("homes fit", substring = true)
            // Recreating the activity checks that the signed-in landlord survives it.
            app.recreate() // the session is read back from the encrypted store
            profile("Vikram Mehta")
            compose.onNodeWithText("View my properties").performClick()
            compose.waitFor("Rejected: Photos are blurry — Retake the living room and kitchen in daylight.")
            compose.onNodeWithText("rejected").assertExists()
            compose.onNodeWithText("Sunlit 2 BHK off 100 Feet Road").performClick()
            compose.waitFor("Estimated move-in cost")
            // Opening a property leaves the properties list.
            compose.onNodeWithText("My properties").assertDoesNotExist()
        }
    }

    @Test fun pullRefreshRereadsProfileAndDeletedAccountCannotSignIn() {
        compose.start().use {
            signIn("9988776655", "246810")
            profile("Meera Iyer")
            // After the restart the screen still shows the profile until the next read.
            Backend.restart() // the server forgets the session; the app learns it on the next read
            compose.onNodeWithText("Free plan").assertExists()
            // Pulling down refreshes the profile, which finds the session gone and falls back to
            // the sign-in form.
            compose.onRoot().performTouchInput { swipeDown(startY = 400f, endY = 1400f) }
            compose.waitFor("Mobile number")

            signIn("9988776655", "246810")
            profile("Meera Iyer")
            compose.onNodeWithText("Delete my account").performScrollTo().performClick()
            compose.waitFor("Mobile number")
            signIn("9988776655", "246810")
            // Once deleted, the same number is no longer known.
            compose.waitFor("No account uses this number.")
        }
    }
}
