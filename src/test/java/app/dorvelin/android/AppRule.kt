package app.dorvelin.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.dorvelin.android.data.Session
import app.dorvelin.android.stubs.FakeKeyStore
import java.io.File

/** The start as the tests and the launcher use it: stand-in, keystore stand-in, then MainActivity. */
fun ComposeTestRule.start(premium: Set<String> = emptySet()): ActivityScenario<MainActivity> {
    Backend.restart(premium)
    FakeKeyStore.install()
    Session.clear()
    // The view-model factory is one object per JVM and keeps the first test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, millis: Long = 10_000): SemanticsNodeInteractionCollection {
    waitUntil(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring)
}

/** Draws the activity's window into a PNG and returns its file. */
fun ActivityScenario<MainActivity>.screenshot(name: String): File {
    val f = File("target/screens/$name.png").absoluteFile.apply { parentFile!!.mkdirs() }
    onActivity { a ->
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return f
}
