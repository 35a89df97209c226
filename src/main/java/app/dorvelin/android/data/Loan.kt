package app.dorvelin.android.data

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The deposit-loan maths.
 *
 * An equated monthly instalment on a reducing balance: interest accrues on what is left each month.
 */

/** Default repayment length, in months. */
const val DEFAULT_LOAN_TENURE = 12

/** Default annual interest rate, %. */
const val DEFAULT_LOAN_RATE = 14

/** Longest free-text label a loan add-on may carry. */
const val OTHER_LABEL_MAX = 60

/** Largest value a single loan add-on may take, in rupees. */
const val ADDON_MAX = 1_000_000

/**
 * The equated monthly instalment for a principal at an annual rate over a tenure, on a reducing balance.
 *
 * Returns null for anything outside the supported ranges.
 */
fun loanQuote(principal: Int, annualRatePct: Double, months: Int = DEFAULT_LOAN_TENURE): LoanQuote? {
    // NaN and infinities are rejected before any range test.
    if (!annualRatePct.isFinite()) return null
    if (principal !in LoanLimits.AMOUNT_MIN..LoanLimits.AMOUNT_MAX) return null
    if (months !in LoanLimits.TENURE_MIN..LoanLimits.TENURE_MAX) return null
    if (annualRatePct !in LoanLimits.RATE_MIN..LoanLimits.RATE_MAX) return null

    val monthly = annualRatePct / 12 / 100
    val growth = (1 + monthly).pow(months)
    // Example: 100000 at 12% over 12 months gives monthly 0.01, growth about 1.1268 and raw about
    // 8884.88, so emi 8885 and total 106620.
    val raw = principal * monthly * growth / (growth - 1)
    // Round up so the instalments clear the balance.
    val emi = ceil(raw).roundToInt()
    // Within the limits this stays well inside Int: at most 1030000 for one month at 36%.
    val total = emi * months
    return LoanQuote(emi = emi, totalPayable = total, totalInterest = total - principal, months = months)
}

/** Build a money package from its parts, summing them into the total being borrowed. */
fun loanPackage(deposit: Int, moveIn: Int, furnishing: Int, other: Int): LoanPackage = LoanPackage(
    total = deposit + moveIn + furnishing + other,
    toLandlord = deposit,
    toDorveLin = moveIn + furnishing,
    toOthers = other,
)

/**
 * Read one add-on field. Blank means zero. Returns null when the field is not a whole number
 * between 0 and [ADDON_MAX].
 */
fun parseAddOn(text: String): Int? {
    if (text.isBlank()) return 0
    // Trimming first lets padded input parse, since toIntOrNull rejects surrounding whitespace.
    val value = text.trim().toIntOrNull() ?: return null
    return if (value in 0..ADDON_MAX) value else null
}

/** Null when [total] is a plausible amount to borrow, else the sentence explaining why not. */
fun packageError(total: Int): String? = when {
    total in LoanLimits.AMOUNT_MIN..LoanLimits.AMOUNT_MAX -> null
    else -> "The total must be between ${rupeesText(LoanLimits.AMOUNT_MIN)} and " +
        "${rupeesText(LoanLimits.AMOUNT_MAX)}. It is ${rupeesText(total)} now."
}

/**
 * Digit grouping follows the en-IN locale.
 */
private fun rupeesText(n: Int) = "₹" + NumberFormat.getInstance(Locale("en", "IN"))
    .format(n)
