/*
 * Holds a plane's route, phase, speed and whether it runs reversed.
 */
package app.dorvelin.android.ui

class Plane(val route: Route, val phase: Float, val speed: Float, val reverse: Boolean)
