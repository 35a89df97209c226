package app.dorvelin.android

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.dorvelin.android.data.Api
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Listing
import app.dorvelin.android.data.ListingDetail
import app.dorvelin.android.data.Page
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * SharedPreferences-backed saved / passed sets. The in-memory `history` resets on
 * process death while saved / passed persist across launches.
 * History is a deque of (slug, wasSaved) so undo only moves this device's
 * decisions.
 */
class ListingsViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("store", Context.MODE_PRIVATE)

    private val _filters = MutableStateFlow(Filters())
    val filters: StateFlow<Filters> = _filters

    private val _page = MutableStateFlow<Load<Page>>(Load.Loading)
    val page: StateFlow<Load<Page>> = _page

    private val _detail = MutableStateFlow<Load<ListingDetail>>(Load.Loading)
    val detail: StateFlow<Load<ListingDetail>> = _detail

    private val _saved = MutableStateFlow(read("saved"))
    val saved: StateFlow<List<String>> = _saved
    private val _passed = MutableStateFlow(read("passed"))
    val passed: StateFlow<List<String>> = _passed

    private val history = ArrayDeque<Pair<String, Boolean>>()
    private val _canUndo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = _canUndo

    // Cache of listings by slug; `_savedListings` is the observable projection.
    private val known = HashMap<String, Listing>()
    private val _savedListings = MutableStateFlow<List<Listing>>(emptyList())
    val savedListings: StateFlow<List<Listing>> = _savedListings

    // Compare tray: up to 4 slugs, persisted and restored on launch (like saved/passed).
    private val _compare = MutableStateFlow(read("compare").take(4))
    val compare: StateFlow<List<String>> = _compare

    // Listings backing the compare tray, resolved from `known`.
    private val _compareListings = MutableStateFlow<List<Listing>>(emptyList())
    val compareListings: StateFlow<List<Listing>> = _compareListings

    private var searchJob: Job? = null
    private var loadingMore = false
    private var pageNo = 1

    init {
        refresh()
        rebuildSaved()
        rebuildCompare()
    }

    /**
     * Blank entries are dropped, so a missing key gives an empty list. Slugs must not contain
     * commas.
     */
    private fun read(k: String) =
        (prefs.getString(k, "") ?: "").split(",").filter { it.isNotBlank() }

    private fun write(k: String, v: List<String>) =
        prefs.edit().putString(k, v.joinToString(",")).apply()

    fun setFilters(f: Filters) {
        if (f == _filters.value) return
        _filters.value = f
        refresh(debounce = true)
    }

    fun refresh(debounce: Boolean = false) {
        // Cancelling the previous job means only the latest filters ever reach _page. Because the
        // delay runs inside the job, three changes within 350 ms start one search.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (debounce) delay(350) // debounce rapid filter changes
            _page.value = Load.Loading
            pageNo = 1
            try {
                coroutineScope {
                    val f = _filters.value
                    val main = async { Api.search(f) }
                    // Total from the same search without the rent cap —
                    // only fetched while a rent filter is active.
                    val base = if (f.maxRent != null) {
                        async { Api.search(f.copy(maxRent = null)) }
                    } else null
                    val m = main.await()
                    m.items.forEach { known[it.slug] = it }
                    // When a rent cap is set, the total comes from the uncapped search, so the
                    // count ignores the cap. If either request throws, the whole scope fails and
                    // the page shows Failed.
                    val total = base?.await()?.total ?: m.total
                    _page.value = Load.Ok(m.copy(total = total))
                }
            } catch (e: Throwable) {
                // A search cancelled by a newer one ends here without reporting a failure.
                ensureActive()
                _page.value = Load.Failed(e.message ?: "Could not load listings")
            }
            // Runs even after a failed search, so saved listings can still fill in from the detail
            // endpoint.
            rebuildSaved()
        }
    }

    fun loadMore() {
        val cur = (_page.value as? Load.Ok)?.value ?: return
        // The loadingMore flag keeps page requests from overlapping. It is cleared whether the
        // request succeeds or fails.
        if (!cur.hasMore || loadingMore) return
        loadingMore = true
        viewModelScope.launch {
            // pageNo advances only on success, so a failed request is retried for the same page.
            runCatching { Api.search(_filters.value, pageNo + 1) }.onSuccess { next ->
                pageNo += 1
                next.items.forEach { known[it.slug] = it }
                // Re-read the current page instead of using `cur`, since a refresh may have
                // replaced it during the request. Items already shown are skipped by slug.
                val latest = (_page.value as? Load.Ok)?.value ?: cur
                val fresh = next.items.filter { n -> latest.items.none { it.slug == n.slug } }
                _page.value = Load.Ok(latest.copy(items = latest.items + fresh, hasMore = next.hasMore))
            }
            loadingMore = false
        }
    }

    fun decide(slug: String, save: Boolean) {
        // Removing then appending keeps each slug once and moves a repeated decision to the end.
        if (save) { _saved.value = (_saved.value - slug) + slug; write("saved", _saved.value) }
        else { _passed.value = (_passed.value - slug) + slug; write("passed", _passed.value) }
        history.addLast(slug to save)
        _canUndo.value = true
        rebuildSaved()
    }

    fun undo() {
        val (slug, wasSave) = history.removeLastOrNull() ?: return
        if (wasSave) { _saved.value = _saved.value - slug; write("saved", _saved.value) }
        else { _passed.value = _passed.value - slug; write("passed", _passed.value) }
        _canUndo.value = history.isNotEmpty()
        rebuildSaved()
    }

    /** Toggles a saved listing directly, without an undo entry. */
    fun toggleSaved(slug: String) {
        _saved.value = if (slug in _saved.value) _saved.value - slug else _saved.value + slug
        write("saved", _saved.value)
        rebuildSaved()
    }

    fun resetPassed() {
        _passed.value = emptyList()
        write("passed", emptyList())
        // Clearing history also drops undo entries for saves, so undo cannot reach past a reset.
        history.clear()
        _canUndo.value = false
    }

    private fun rebuildSaved() {
        val slugs = _saved.value
        // Reversed, so the most recent decision comes first.
        _savedListings.value = slugs.mapNotNull { known[it] }.reversed()
        val missing = slugs.filterNot { it in known }
        if (missing.isEmpty()) return
        viewModelScope.launch {
            missing.map { slug -> async { runCatching { Api.detail(slug).listing }.getOrNull() } }
                .awaitAll().filterNotNull().forEach { known[it.slug] = it }
            // Re-read _saved here, since it may have changed while the fetches ran. Slugs whose
            // fetch failed are left out.
            _savedListings.value = _saved.value.mapNotNull { known[it] }.reversed()
        }
    }

    private var detailJob: Job? = null

    fun openDetail(slug: String) {
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            _detail.value = Load.Loading
            // Set Loading first so the previous listing is not shown while this one loads.
            _detail.value = try { Load.Ok(Api.detail(slug)) }
                catch (e: Throwable) { ensureActive(); Load.Failed(e.message ?: "Could not load this listing") }
            // Cache the fetched listing and refresh the compare tray if it is a member.
            (_detail.value as? Load.Ok)?.value?.listing?.let { listing ->
                known[listing.slug] = listing
                if (listing.slug in _compare.value) rebuildCompare()
            }
        }
    }

    /**
     * Toggle a listing in the compare tray. False when the tray is already full
     * and the slug isn't in it.
     */
    fun toggleCompare(slug: String): Boolean {
        val cur = _compare.value
        val next = when {
            slug in cur -> cur - slug
            // A full tray is left unchanged and nothing is written.
            cur.size >= 4 -> return false
            else -> cur + slug
        }
        _compare.value = next
        write("compare", next)
        rebuildCompare()
        return true
    }

    fun clearCompare() {
        _compare.value = emptyList()
        write("compare", emptyList())
        rebuildCompare()
    }

    /**
     * Resolve the tray's slugs to listings — from `known` where we already have
     * them, from the detail endpoint where we don't.
     */
    private fun rebuildCompare() {
        val slugs = _compare.value
        // Tray order is kept as added, unlike the saved list, which is reversed.
        _compareListings.value = slugs.mapNotNull { known[it] }
        val missing = slugs.filterNot { it in known }
        if (missing.isEmpty()) return
        viewModelScope.launch {
            missing.map { slug -> async { runCatching { Api.detail(slug).listing }.getOrNull() } }
                .awaitAll().filterNotNull().forEach { known[it.slug] = it }
            _compareListings.value = _compare.value.mapNotNull { known[it] }
        }
    }
}
