/*
 * Defines the app's five tabs, each pairing a display label with a filled Material icon.
 */
package app.dorvelin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val label: String, val icon: ImageVector) {
    Discover("Discover", Icons.Filled.Explore),
    Browse("Browse", Icons.Filled.GridView),
    Map("Map", Icons.Filled.Public),
    /**
     * The Saved entry is shown to users as Shortlist, so code matching on the name sees Saved.
     */
    Saved("Shortlist", Icons.Filled.Favorite),
    Account("Account", Icons.Filled.Person),
}
