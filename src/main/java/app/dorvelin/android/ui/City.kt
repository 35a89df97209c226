package app.dorvelin.android.ui

/**
 * All four values are fixed at construction and never change.
 */
internal class City(val name: String, val x: Float, val y: Float, val count: Int)
