package app.dorvelin.android.ui

import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.AnimatedPaneScope
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldPaneScope
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import app.dorvelin.android.Load
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the detail pane. It shows EmptyDetail until a slug is selected, and otherwise shows
 * DetailPane with save, compare and optional back actions bound to that slug.
 */
internal class AdaptiveContent9(val `$selected`: String?, val `$detail`: Load<ListingDetail>, val `$singlePane`: Boolean, val `$scope`: CoroutineScope, val `$navigator`: ThreePaneScaffoldNavigator<String>, val `$saved`: Set<String>, val `$onToggleSave`: (String) -> Unit, val `$onSignIn`: () -> Unit, val `$onLoan`: (Listing) -> Unit, val `$compare`: Set<String>, val `$onToggleCompare`: (String) -> Unit) : Function3<ThreePaneScaffoldPaneScope, Composer, Int, Unit> {
    override fun invoke(scope: ThreePaneScaffoldPaneScope, `$composer`: Composer, `$changed`: Int) {
        // The local copy is read by the inner lambda, and the null check below narrows it to a
        // non-null slug for the detail branch.
        val selected = `$selected`
        sourceInformation(`$composer`, "C312@17653L504,312@17640L517:AdaptiveApp.kt#at0qd8")
        if (isTraceInProgress()) {
            traceEventStart(1724016065, `$changed`, -1, "app.dorvelin.android.ui.AdaptiveContent.<anonymous> (AdaptiveApp.kt:312)")
        }
        scope.AnimatedPane(null, null, null, null, rememberComposableLambda(2072488522, true, { _: AnimatedPaneScope, `$composer`: Composer, `$changed`: Int ->
            sourceInformation(`$composer`, "C:AdaptiveApp.kt#at0qd8")
            if (isTraceInProgress()) {
                traceEventStart(2072488522, `$changed`, -1, "app.dorvelin.android.ui.AdaptiveContent.<anonymous>.<anonymous> (AdaptiveApp.kt:313)")
            }
            // The two branches use distinct replace-group keys. That way switching between no
            // selection and a selection never reuses the other branch's stored state.
            if (selected == null) {
                `$composer`.startReplaceGroup(-1203354409)
                sourceInformation(`$composer`, "313@17693L13")
                EmptyDetail(`$composer`, 0)
                `$composer`.endReplaceGroup()
            } else {
                `$composer`.startReplaceGroup(-1203352887)
                sourceInformation(`$composer`, "317@17959L26,318@18095L29,314@17728L415")
                // A back action is only offered when the detail pane is shown alone.
                `$composer`.startReplaceGroup(-1203350221)
                sourceInformation(`$composer`, "316@17839L45")
                val onBack: (() -> Unit)?
                if (`$singlePane`) {
                    `$composer`.startReplaceGroup(-1633490746)
                    sourceInformation(`$composer`, "CC(remember):AdaptiveApp.kt#9igjgp")
                    // Both checks run without short-circuiting so each stored input stays current.
                    val invalid = `$composer`.changedInstance(`$scope`) or `$composer`.changed(`$navigator`)
                    val remembered = `$composer`.rememberedValue()
                    onBack = if (invalid || remembered === Composer.Empty) {
                        val created: () -> Unit = { `$scope`.launch { `$navigator`.navigateBack() } }
                        `$composer`.updateRememberedValue(created)
                        created
                    } else {
                        remembered as () -> Unit
                    }
                    `$composer`.endReplaceGroup()
                } else {
                    onBack = null
                }
                `$composer`.endReplaceGroup()
                // Computed on every pass rather than remembered, so it follows the latest saved
                // set.
                val isSaved = `$saved`.contains(selected)
                `$composer`.startReplaceGroup(-1633490746)
                sourceInformation(`$composer`, "CC(remember):AdaptiveApp.kt#9igjgp")
                // Keyed on the selected slug as well as the callback. After moving from slug "a"
                // to "b", the rebuilt closure toggles "b" rather than the stale "a".
                val saveInvalid = `$composer`.changed(`$onToggleSave`) or `$composer`.changed(selected)
                val rememberedSave = `$composer`.rememberedValue()
                val onToggleSave = if (saveInvalid || rememberedSave === Composer.Empty) {
                    val created: () -> Unit = { `$onToggleSave`(selected) }
                    `$composer`.updateRememberedValue(created)
                    created
                } else {
                    rememberedSave as () -> Unit
                }
                `$composer`.endReplaceGroup()
                val isCompared = `$compare`.contains(selected)
                `$composer`.startReplaceGroup(-1633490746)
                sourceInformation(`$composer`, "CC(remember):AdaptiveApp.kt#9igjgp")
                // Same keying as the save toggle. A new selection gets a fresh closure bound to
                // that slug.
                val compareInvalid = `$composer`.changed(`$onToggleCompare`) or `$composer`.changed(selected)
                val rememberedCompare = `$composer`.rememberedValue()
                val onToggleCompare = if (compareInvalid || rememberedCompare === Composer.Empty) {
                    val created: () -> Unit = { `$onToggleCompare`(selected) }
                    `$composer`.updateRememberedValue(created)
                    created
                } else {
                    rememberedCompare as () -> Unit
                }
                `$composer`.endReplaceGroup()
                DetailPane(selected, `$detail`, onBack, isSaved, onToggleSave, `$onSignIn`, `$onLoan`, isCompared, onToggleCompare, `$composer`, 0, 0)
                `$composer`.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }, `$composer`, 54), `$composer`, (`$changed` and 14) or 196608, 15)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
