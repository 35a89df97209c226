/*
 * Holds a loan total alongside its landlord, DorveLin and other amounts.
 */
package app.dorvelin.android.data

data class LoanPackage(
    val total: Int,
    val toLandlord: Int,
    val toDorveLin: Int,
    val toOthers: Int,
)
