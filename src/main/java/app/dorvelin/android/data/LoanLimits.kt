package app.dorvelin.android.data

/** The ranges a loan quote accepts. */
object LoanLimits {
    const val TENURE_MIN = 1
    const val TENURE_MAX = 12
    /**
     * A rate above zero keeps growth - 1 nonzero in the instalment formula.
     */
    const val RATE_MIN = 1.0
    const val RATE_MAX = 36.0
    const val AMOUNT_MIN = 5000
    const val AMOUNT_MAX = 1_000_000
}
