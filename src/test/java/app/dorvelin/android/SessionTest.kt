/*
 * Checks that Session.init restores what signIn stored, until clear removes it. It also checks
 * that a session left in plain "session" preferences is moved over exactly once, and that an
 * existing encrypted one takes precedence. FakeKeyStore is installed before each test, ahead of
 * any Session call.
 */
package app.dorvelin.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.dorvelin.android.data.Session
import app.dorvelin.android.data.SessionUser
import app.dorvelin.android.stubs.FakeKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The encrypted session that sign-in, Account and every signed-in call rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The plain preferences file, read directly to set up and inspect the legacy session.
     */
    private val legacy get() = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val vikram = SessionUser("Vikram Mehta", "9123456780", true, setOf("RENTER", "LANDLORD"))

    @Before fun keys() = FakeKeyStore.install()

    @Test fun restoredAfterInitUntilCleared() {
        Session.init(ctx)
        Session.signIn("t1", vikram)
        // A second init must reload from storage and come back with the same values.
        Session.init(ctx)
        assertEquals("t1" to vikram, Session.token to Session.user)
        Session.clear()
        Session.init(ctx)
        assertEquals(null to null, Session.token to Session.user)
    }

    @Test fun legacySessionMigratesOnce() {
        legacy.edit().putString("token", "old").putString("name", "Meera Iyer")
            .putString("phone", "9988776655").putBoolean("premium", true).commit()
        Session.init(ctx)
        // The legacy keys hold no roles, so the expected user is built from three values only.
        assertEquals("old" to SessionUser("Meera Iyer", "9988776655", true), Session.token to Session.user)
        assertTrue(legacy.all.isEmpty())
        // An encrypted session already there wins over a legacy one, which is still dropped.
        Session.signIn("new", vikram)
        legacy.edit().putString("token", "stale").putString("name", "Asha Rao").commit()
        // The stale legacy token must neither replace the signed-in session nor survive the init.
        Session.init(ctx)
        assertEquals("new" to vikram, Session.token to Session.user)
        assertTrue(legacy.all.isEmpty())
        Session.clear()
        Session.init(ctx)
        assertNull(Session.token)
    }
}
