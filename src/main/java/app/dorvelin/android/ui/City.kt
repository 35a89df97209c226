package app.dorvelin.android.ui

/**
 * Private to this file; all four values are fixed at construction and never change.
 */
private class City(val name: String, val x: Float, val y: Float, val count: Int)
