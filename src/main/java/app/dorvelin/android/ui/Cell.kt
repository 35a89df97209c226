/*
 * Holds display text with an optional number that defaults to null.
 */
package app.dorvelin.android.ui

class Cell(val text: String, val num: Int? = null)
