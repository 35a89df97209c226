package app.dorvelin.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the stand-in backend, then the app under Robolectric; prints the PNG of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        compose.start().use { app ->
            compose.waitFor("homes fit", substring = true)
            compose.waitForIdle()
            println("Screen: " + app.screenshot("start"))
        }
        Backend.stop()
    }
}
