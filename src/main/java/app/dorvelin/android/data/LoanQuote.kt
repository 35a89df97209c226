/*
 * Holds a loan quote: emi, total payable, total interest and months.
 */
package app.dorvelin.android.data

data class LoanQuote(
    val emi: Int,
    val totalPayable: Int,
    val totalInterest: Int,
    val months: Int,
)
