package app.dorvelin.android.ui

import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.AnimatedPaneScope
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldPaneScope
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Page
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the list pane. It draws ListingsPane inside an AnimatedPane and turns a chosen slug
 * into navigation to the detail pane.
 */
internal class AdaptiveContent8(val `$filters`: Filters, val `$page`: Load<Page>, val `$selected`: String?, val `$onFilters`: (Filters) -> Unit, val `$onRetry`: () -> Unit, val `$scope`: CoroutineScope, val `$navigator`: ThreePaneScaffoldNavigator<String>, val `$onMore`: () -> Unit, val `$compare`: Set<String>, val `$onToggleCompare`: (String) -> Unit) : Function3<ThreePaneScaffoldPaneScope, Composer, Int, Unit> {
    override fun invoke(scope: ThreePaneScaffoldPaneScope, `$composer`: Composer, `$changed`: Int) {
        sourceInformation(`$composer`, "C302@17185L408,302@17172L421:AdaptiveApp.kt#at0qd8")
        if (isTraceInProgress()) {
            traceEventStart(-488399872, `$changed`, -1, "app.dorvelin.android.ui.AdaptiveContent.<anonymous> (AdaptiveApp.kt:302)")
        }
        scope.AnimatedPane(null, null, null, null, rememberComposableLambda(-139927415, true, { _: AnimatedPaneScope, `$composer`: Composer, `$changed`: Int ->
            sourceInformation(`$composer`, "C306@17402L90,303@17203L376:AdaptiveApp.kt#at0qd8")
            if (isTraceInProgress()) {
                traceEventStart(-139927415, `$changed`, -1, "app.dorvelin.android.ui.AdaptiveContent.<anonymous>.<anonymous> (AdaptiveApp.kt:303)")
            }
            // Remembered so the selection callback keeps its identity across recompositions.
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):AdaptiveApp.kt#9igjgp")
            // Plain `or` evaluates both checks, so each stored scope and navigator value is
            // compared and updated on every pass. A short-circuit `||` would skip the second check
            // whenever the first one changed.
            val invalid = `$composer`.changedInstance(`$scope`) or `$composer`.changed(`$navigator`)
            val remembered = `$composer`.rememberedValue()
            // The stored value is Composer.Empty on first composition. The callback is rebuilt
            // only when the scope or navigator changes; otherwise the stored callback is reused.
            val onSelectSlug = if (invalid || remembered === Composer.Empty) {
                // Navigation suspends, so it runs in a coroutine on the captured scope. The slug
                // becomes the detail pane's content key.
                val created: (String) -> Unit = { slug ->
                    `$scope`.launch { `$navigator`.navigateTo(ListDetailPaneScaffoldRole.Detail, slug) }
                }
                `$composer`.updateRememberedValue(created)
                created
            } else {
                remembered as (String) -> Unit
            }
            `$composer`.endReplaceGroup()
            ListingsPane(`$filters`, `$page`, `$selected`, `$onFilters`, `$onRetry`, onSelectSlug, `$onMore`, `$compare`, `$onToggleCompare`, `$composer`, 0, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }, `$composer`, 54), `$composer`, (`$changed` and 14) or 196608, 15)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
