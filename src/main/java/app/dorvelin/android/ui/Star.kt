/*
 * Holds one star's position x and y, radius r, phase and speed.
 */
package app.dorvelin.android.ui

class Star(val x: Float, val y: Float, val r: Float, val phase: Float, val speed: Float)
