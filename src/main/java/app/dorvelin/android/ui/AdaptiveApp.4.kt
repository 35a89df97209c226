package app.dorvelin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.layout.PaneAdaptedValue
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.tooling.preview.Preview
import app.dorvelin.android.Load
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
@Composable
fun AdaptiveContent(
    filters: Filters,
    page: Load<Page>,
    detail: Load<ListingDetail>,
    saved: Set<String> = emptySet(),
    onFilters: (Filters) -> Unit,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
    onMore: () -> Unit = {},
    onToggleSave: (String) -> Unit = {},
    onSignIn: () -> Unit = {},
    onLoan: (Listing) -> Unit = {},
    compare: Set<String> = emptySet(),
    onToggleCompare: (String) -> Unit = {},
) {
    // Destinations carry listing ids as String content keys.
    val navigator = rememberListDetailPaneScaffoldNavigator<String>()
    val scope = rememberCoroutineScope()
    // Only intercepts back while the navigator has a pane to return to; otherwise the press falls
    // through to the next handler. navigateBack suspends, hence the launch.
    BackHandler(navigator.canNavigateBack()) { scope.launch { navigator.navigateBack() } }

    // Null until a listing has been chosen, so the detail pane gets null and the effect calls
    // nothing.
    val selected = navigator.currentDestination?.contentKey
    // Fire the open whenever the detail destination becomes current. Runs as an effect keyed
    // on the selection, so it does not re-run on every recomposition.
    LaunchedEffect(selected) { selected?.let(onOpen) }
    // When only one pane shows at a time, the detail pane needs a back button to reach the list.
    val singlePane = navigator.scaffoldValue[ListDetailPaneScaffoldRole.List] == PaneAdaptedValue.Hidden

    ListDetailPaneScaffold(
        directive = navigator.scaffoldDirective,
        value = navigator.scaffoldValue,
        listPane = {
            AnimatedPane {
                // The list navigates instead of calling onOpen itself; the effect keyed on the
                // selection then calls onOpen once. Choosing the already selected id leaves that
                // key unchanged, so nothing reloads.
                PeekList(
                    filters, page, selected, onFilters, onRetry,
                    onOpen = { id -> scope.launch { navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, id) } },
                    onMore = onMore,
                    compare = compare,
                    onToggleCompare = onToggleCompare,
                )
            }
        },
        detailPane = {
            AnimatedPane {
                // onBack is null in two-pane layouts, where the list stays visible beside the
                // detail.
                DetailScreen(
                    selected, detail,
                    onBack = if (singlePane) ({ scope.launch { navigator.navigateBack() } }) else null,
                    saved = saved, onToggleSave = onToggleSave, onSignIn = onSignIn, onLoan = onLoan,
                    compare = compare, onToggleCompare = onToggleCompare,
                )
            }
        },
    )
}

@Preview(device = "spec:width=360dp,height=780dp,dpi=440")
@Composable
private fun PreviewCover() = NightTheme { RentalCover { } }

@Preview(device = "spec:width=360dp,height=780dp,dpi=440")
@Composable
private fun PreviewPassport() = NightTheme { Passport() }
