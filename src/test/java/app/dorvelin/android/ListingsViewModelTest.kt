/*
 * Drives ListingsViewModel directly, with no UI, against a fresh backend started before each test.
 * The tests cover save and pass decisions with undo, and what survives into a new view model built
 * on the same Application. They also cover the four-home compare tray, paging and filters, and
 * that superseded loads are cancelled rather than reported as failures. The view model's work runs
 * on the main looper, so until pumps that looper between checks.
 */
package app.dorvelin.android

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.dorvelin.android.data.Filters
import app.dorvelin.android.data.Page
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The VM behind Discover, Browse, Shortlist and compare, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ListingsViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Pairs each number with a name in order, giving five slugs such as "blr-indiranagar-2bhk-01".
     */
    private val s = listOf("01", "02", "03", "04", "05").zip(
        listOf("indiranagar-2bhk", "koramangala-1bhk", "whitefield-3bhk", "hsr-layout-3bhk", "jayanagar-1bhk"),
    ) { n, name -> "blr-$name-$n" }

    @Before fun up() = Backend.restart()
    @After fun down() = Backend.stop()

    /** Runs the main looper (and its clock) until [what] gives a value. */
    private fun <T : Any> until(what: () -> T?): T {
        // The deadline is ten seconds of wall time. The 50 ms idle steps advance Robolectric's
        // clock, so delayed work runs much sooner than that.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short real sleep lets the backend's replies arrive on other threads.
            Thread.sleep(10)
        }
    }

    /**
     * Null while the page is loading or has failed.
     */
    private fun ListingsViewModel.ok(): Page? = (page.value as? Load.Ok)?.value

    @Test fun decisionsUndoAndPersistence() {
        val vm = ListingsViewModel(app)
        vm.decide(s[0], true)
        vm.decide(s[1], false)
        vm.decide(s[2], true)
        vm.undo()
        // Undo took back only the save of s[2]. canUndo stays true because two decisions remain.
        assertEquals(listOf(listOf(s[0]), listOf(s[1]), true), listOf(vm.saved.value, vm.passed.value, vm.canUndo.value))
        val again = ListingsViewModel(app)
        // A second view model reads the same saved and passed lists but starts with no undo
        // history.
        assertEquals(listOf(listOf(s[0]), listOf(s[1]), false), listOf(again.saved.value, again.passed.value, again.canUndo.value))
        again.toggleSaved(s[2])
        // A toggle from the shortlist is not an undoable decision.
        assertFalse(again.canUndo.value)
        // The shortlist shows the latest save first.
        until { again.savedListings.value.map { it.slug }.takeIf { it == listOf(s[2], s[0]) } }
        again.toggleSaved(s[0])
        assertEquals(listOf(s[2]), again.saved.value)
        again.decide(s[4], false)
        again.decide(s[3], true)
        // resetPassed also clears the undo history, so the undo changes nothing: s[3] stays saved
        // and passed stays empty.
        again.resetPassed()
        again.undo()
        assertEquals(listOf(listOf(s[2], s[3]), emptyList<String>(), false), listOf(again.saved.value, again.passed.value, again.canUndo.value))
    }

    @Test fun compareTrayHoldsFour() {
        val vm = ListingsViewModel(app)
        // toggleCompare returns true when it adds or removes a home, and false when the tray
        // already holds four.
        s.take(4).forEach { assertTrue(vm.toggleCompare(it)) }
        assertFalse(vm.toggleCompare(s[4]))
        assertEquals(s.take(4), vm.compare.value)
        assertTrue(vm.toggleCompare(s[0]))
        assertTrue(vm.toggleCompare(s[4]))
        // Removing s[0] and adding s[4] keeps insertion order, and a fresh view model sees that
        // same list.
        assertEquals(s.drop(1), ListingsViewModel(app).compare.value)
        until { vm.compareListings.value.map { it.slug }.takeIf { it == s.drop(1) } }
    }

    @Test fun pagingAndUncappedTotal() {
        val vm = ListingsViewModel(app)
        assertTrue(until { vm.ok() }.hasMore)
        vm.loadMore()
        vm.loadMore() // ignored while the first is loading
        until { vm.ok()?.takeIf { it.items.size >= 16 } }
        // If the ignored loadMore had been sent, a repeated page would show up, and the
        // distinct-slug check below would catch it.
        Thread.sleep(500) // lets a wrongly sent second request land too
        until { vm.ok() }
        vm.loadMore()
        val three = until { vm.ok()?.takeIf { it.items.size > 16 } }
        // Three pages of 8 give 24 homes, all of them distinct.
        assertEquals(24, three.items.size)
        assertEquals(24, three.items.map { it.slug }.toSet().size)
        vm.setFilters(Filters(maxRent = 20_000))
        val capped = until { vm.ok()?.takeIf { it.baseTotal != 30 } }
        // With a ₹20,000 cap, baseTotal falls from 30 to 8 while total stays 30. All 8 fit on one
        // page, so hasMore is false.
        assertEquals(listOf(30, 8, false), listOf(capped.total, capped.baseTotal, capped.hasMore))
        assertTrue(capped.items.all { it.rent!! <= 20_000 })
    }

    @Test fun aNewerLoadCancelsTheOlderWithoutAFailure() {
        val vm = ListingsViewModel(app)
        val seen = mutableListOf<Load<*>>()
        // Main.immediate records every state as it is emitted, brief Loading ones included.
        val watch = CoroutineScope(Dispatchers.Main.immediate).launch {
            launch { vm.page.collect { seen += it } }
            vm.detail.collect { seen += it }
        }
        vm.refresh() // while the first search still runs
        vm.openDetail(s[0])
        vm.openDetail(s[1])
        until { listOf(vm.page.value, vm.detail.value).takeIf { Load.Loading !in it } }
        Thread.sleep(500) // lets the cancelled requests return too
        until { vm.page.value }
        watch.cancel()
        // No cancelled load may have left a Failed state, even for a moment.
        assertEquals(emptyList<Load<*>>(), seen.filterIsInstance<Load.Failed>())
        assertEquals(s[1], (vm.detail.value as Load.Ok).value.listing.slug)
    }
}
