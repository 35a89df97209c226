/*
 * Bundles a map's outline, as float arrays, with its list of routes.
 */
package app.dorvelin.android.ui

class MapAssets(val outline: List<FloatArray>, val routes: List<Route>)
