/*
 * Checks the pure loan functions with no Android runtime. It covers loanQuote's instalment and
 * accepted ranges, parseAddOn's reading of typed amounts, packageError's bounds message and
 * loanPackage's sums.
 */
package app.dorvelin.android

import app.dorvelin.android.data.LoanPackage
import app.dorvelin.android.data.LoanQuote
import app.dorvelin.android.data.loanPackage
import app.dorvelin.android.data.loanQuote
import app.dorvelin.android.data.packageError
import app.dorvelin.android.data.parseAddOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The deposit-loan maths behind the Loans job. */
class LoanTest {
    @Test fun instalmentAndRanges() {
        // At a monthly rate of 1 %, 100,000 × 0.01 × 1.01¹² / (1.01¹² − 1) ≈ 8,884.9, which rounds
        // up to 8,885. Twelve instalments repay 106,620, of which 6,620 is interest.
        assertEquals(LoanQuote(8885, 106620, 6620, 12), loanQuote(100_000, 12.0, 12))
        // Raw 865.27 rounds up, over the default 12 months.
        assertEquals(LoanQuote(866, 10392, 392, 12), loanQuote(10_000, 7.0))
        assertNotNull(loanQuote(5000, 1.0, 1))
        assertNotNull(loanQuote(1_000_000, 36.0, 12))
        // Each call breaks one bound: the amount must be 5,000 to 1,000,000, the months 1 to 12,
        // and the rate 1 to 36 and finite.
        listOf(
            loanQuote(4999, 12.0), loanQuote(1_000_001, 12.0), loanQuote(100_000, 12.0, 0),
            loanQuote(100_000, 12.0, 13), loanQuote(100_000, 0.5), loanQuote(100_000, 36.5),
            loanQuote(100_000, Double.NaN), loanQuote(100_000, Double.POSITIVE_INFINITY),
        ).forEach { assertNull(it) }
    }

    @Test fun addOnsAndPackage() {
        val parsed = listOf("", "  ", " 2500 ", "1000000", "1000001", "-1", "12.5", "1 000", "abc").map(::parseAddOn)
        // Blank reads as 0. Otherwise only a plain whole number up to 1,000,000, with spaces
        // trimmed, is accepted.
        assertEquals(listOf(0, 0, 2500, 1_000_000, null, null, null, null, null), parsed)
        assertNull(packageError(5000))
        assertNull(packageError(1_000_000))
        // Digit grouping of the upper bound differs between Android's ICU and the host JVM.
        val low = packageError(4999)!!
        assertTrue(low, low.startsWith("The total must be between ₹5,000 and ₹") && low.endsWith(". It is ₹4,999 now."))
        assertNotNull(packageError(1_000_001))
        // 228,000 is the sum of all four inputs, and 25,000 is the second and third inputs
        // together.
        assertEquals(LoanPackage(228_000, 200_000, 25_000, 3000), loanPackage(200_000, 5000, 20_000, 3000))
    }
}
