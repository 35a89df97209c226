/*
 * Starts the app: the session is set up from this activity before the Compose tree is set as the
 * content, and that tree is drawn inside NightTheme.
 */
package app.dorvelin.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.dorvelin.android.data.Session
import app.dorvelin.android.ui.AdaptiveApp
import app.dorvelin.android.ui.NightTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Session.init(this)
        setContent { NightTheme { AdaptiveApp() } }
    }
}
